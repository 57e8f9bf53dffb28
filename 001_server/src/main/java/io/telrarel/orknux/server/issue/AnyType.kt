/*
 * Declares AnyType, a singleton IssueTypeWanted value with generated equality and toString.
 */
package io.telrarel.orknux.server.issue

data object AnyType : IssueTypeWanted
