package io.telrarel.orknux.server.stream

import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse
import org.springframework.context.annotation.Configuration
import org.springframework.web.context.request.NativeWebRequest
import org.springframework.web.context.request.RequestAttributes
import org.springframework.web.context.request.async.AsyncWebRequest
import org.springframework.web.context.request.async.CallableProcessingInterceptor
import org.springframework.web.method.HandlerMethod
import org.springframework.web.servlet.HandlerInterceptor
import org.springframework.web.servlet.config.annotation.AsyncSupportConfigurer
import org.springframework.web.servlet.config.annotation.InterceptorRegistry
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer
import java.util.concurrent.Callable

/**
 * Takes the async timeout off the streams whose handler methods are marked {@link Untimed}. Only routes carrying the mark are touched; every other request keeps the timeout it had.
 */
@Configuration
class UntimedStreams : WebMvcConfigurer {

    /**
     * Marks the request before the handler runs, so the mark is already there when the handler's
     * Callable is started.
     */
    override fun addInterceptors(registry: InterceptorRegistry) {
        registry.addInterceptor(object : HandlerInterceptor {
            override fun preHandle(request: HttpServletRequest, response: HttpServletResponse, handler: Any): Boolean {
                // Handlers that are not controller methods, such as static resources, are never
                // marked.
                if (handler is HandlerMethod && handler.hasMethodAnnotation(Untimed::class.java)) {
                    request.setAttribute(MARK, true)
                }
                // Always lets the request through; this interceptor only marks, it never blocks.
                return true
            }
        })
    }

    /**
     * Applies only to Callable returns; the timeout of any other request is left as configured.
     */
    override fun configureAsyncSupport(configurer: AsyncSupportConfigurer) {
        configurer.registerCallableInterceptors(object : CallableProcessingInterceptor {
            override fun <T : Any> beforeConcurrentHandling(request: NativeWebRequest, task: Callable<T>) {
                // Reads the mark the handler interceptor set; an unmarked request keeps its
                // timeout.
                if (request.getAttribute(MARK, RequestAttributes.SCOPE_REQUEST) != true) return
                (request as? AsyncWebRequest)?.setTimeout(NO_TIMEOUT)
            }
        })
    }

    /**
     * The attribute name carries the package, so it cannot collide with attributes set elsewhere.
     */
    private companion object {
        /** Request attribute by which the handler interceptor marks an untimed request for the async interceptor. */
        const val MARK = "io.telrarel.orknux.server.stream.Untimed"

        /** A negative async timeout means none. */
        const val NO_TIMEOUT = -1L
    }
}
