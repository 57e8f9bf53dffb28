package io.telrarel.orknux.server.security

import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.ApplicationArguments
import org.springframework.boot.ApplicationRunner
import org.springframework.boot.SpringApplication
import org.springframework.context.ConfigurableApplicationContext
import org.springframework.stereotype.Component
import kotlin.system.exitProcess

/**
 * Stops the server once its standard input is closed, which is how the desktop app tells it to
 * quit. Does nothing unless orknux.security.desktop is true.
 */
@Component
class DesktopStop(
    @Value("\${orknux.security.desktop:false}") private val desktop: Boolean,
    private val context: ConfigurableApplicationContext,
) : ApplicationRunner {

    override fun run(args: ApplicationArguments) {
        if (!desktop) {
            return
        }
        val watcher = Thread(
            {
                try {
                    // read() blocks until a byte arrives and returns -1 only at end of stream, so
                    // this loop ends once the desktop app closes the pipe.
                    while (System.`in`.read() >= 0) { }
                } catch (e: Throwable) {
                    // closed or interrupted: either way, input is gone
                }
                log.info("The desktop app closed this server's input; stopping.")
                // SpringApplication.exit closes the context and returns its exit code, which then
                // becomes the process status.
                exitProcess(SpringApplication.exit(context))
            },
            "desktop-stop"
        )
        // As a daemon, this thread never keeps the JVM alive by itself while it sits blocked on
        // read().
        watcher.isDaemon = true
        watcher.start()
    }

    companion object {
        private val log = LoggerFactory.getLogger(DesktopStop::class.java)
    }
}
