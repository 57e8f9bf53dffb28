package io.telrarel.orknux.server.user

import io.telrarel.orknux.server.security.SignInThrottle
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Executor
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import org.springframework.boot.context.properties.EnableConfigurationProperties
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

/**
 * With proxyBeanMethods off, calling one bean method from another here builds a fresh object
 * instead of returning the shared bean.
 */
@Configuration(proxyBeanMethods = false)
@EnableConfigurationProperties(PasswordResetProperties::class)
class PasswordResetConfig {

    /**
     * Private, so the queue size is fixed in code and cannot be set from properties.
     */
    private companion object {
        /** Mail messages queued but not yet sent; beyond this, new ones are discarded. */
        const val QUEUED_MAILS = 100
    }

    /**
     * Reset attempts get their own throttle instance, so their failures are counted apart from
     * sign-in throttling that uses other properties.
     */
    @Bean
    fun passwordResetThrottle(properties: PasswordResetProperties) = SignInThrottle(properties.throttle)

    /**
     * Sends reset mail off the request thread, on a single daemon thread. When the queue is full,
     * further messages are dropped.
     */
    @Bean("passwordResetMailer")
    fun passwordResetMailer(): Executor = ThreadPoolExecutor(
        /* corePoolSize = */ 1,
        /* maximumPoolSize = */ 1,
        /* keepAliveTime = */ 0L,
        /* unit = */ TimeUnit.MILLISECONDS,
        /* workQueue = */ ArrayBlockingQueue(QUEUED_MAILS),
        /* threadFactory = */ ThreadFactory { runnable -> Thread(runnable, "password-reset-mail").also { it.isDaemon = true } },
        /* handler = */ ThreadPoolExecutor.DiscardPolicy()
    )
}
