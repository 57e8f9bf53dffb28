/*
 * Unlike the other link errors, a plain RuntimeException with no Refusal arguments.
 */
package io.telrarel.orknux.server.issue

class IssueLinkNotYoursException : RuntimeException("A link can only be removed by whoever added it")
