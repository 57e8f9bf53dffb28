/*
 * Spring GraphQL hands each exception a data fetcher throws to resolveToSingleError. The when
 * sorts known classes into BAD_REQUEST or NOT_FOUND, and refused builds the error. A new refusal
 * class must be listed in one branch, or it falls through to the else.
 */
package io.telrarel.orknux.server.agent

import graphql.GraphQLError
import graphql.schema.DataFetchingEnvironment
import io.telrarel.orknux.server.action.ImportNameInvalidException
import io.telrarel.orknux.server.action.ImportNameTakenException
import io.telrarel.orknux.server.action.ImportNotEditableException
import io.telrarel.orknux.server.action.ImportNotFoundException
import io.telrarel.orknux.server.action.ImportPythonException
import io.telrarel.orknux.server.graphql.refused
import org.springframework.graphql.execution.DataFetcherExceptionResolverAdapter
import org.springframework.graphql.execution.ErrorType
import org.springframework.stereotype.Component

// Maps agent, tool, skill and import exceptions to GraphQL errors; anything else is left to other resolvers.
@Component
class AgentExceptionResolver : DataFetcherExceptionResolverAdapter() {
	/**
	 * Matching uses is, so a subclass of a listed exception also matches. An exception that merely
	 * wraps one of them as its cause does not match.
	 */
	override fun resolveToSingleError(
		exception: Throwable,
		environment: DataFetchingEnvironment,
	): GraphQLError? {
		// The else returns null from the whole function, not just from the when, so an unlisted
		// exception never reaches refused.
		val type =
			when (exception) {
				is AgentInUseException,
				is AgentNameTakenException,
				is AgentNameInvalidException,
				is ToolNameTakenException,
				is ToolNameInvalidException,
				is ToolSourceInvalidException,
				is ToolSignatureMismatchException,
				is ToolDescriptionTooLongException,
				is ToolCodeIncompleteException,
				is ToolPythonImportsException,
				is ToolLanguageNeedsCodeException,
				is ToolParamInvalidException,
				is ToolParamDuplicateException,
				is ToolObjectRequiredException,
				is SkillNameTakenException,
				is SkillNameInvalidException,
				is SkillKeyTakenException,
				is SkillKeyInvalidException,
				is SkillContentInvalidException,
				is SkillCatalogNameTakenException,
				is SkillCatalogNameInvalidException,
				is SkillCatalogInUseException,
				is ToolInUseException,
				is ImportNameInvalidException,
				is ImportNameTakenException,
				is ImportNotEditableException,
				is ImportPythonException,
				is AgentModelUnusableException,
				is AgentCatalogNotLentException,
				is AgentMemoryShareUnusableException,
				is AgentToolLimitUnusableException,
				is AgentUnreachableException,
				is AgentCannotAskItselfException,
				is AgentConnectionUnusableException,
				-> ErrorType.BAD_REQUEST
				is AgentNotFoundException,
				is ImportNotFoundException,
				is ToolNotFoundException,
				is SkillNotFoundException,
				is SkillCatalogNotFoundException,
				-> ErrorType.NOT_FOUND
				else -> return null
			}
		// refused receives the chosen ErrorType together with the environment of the field that
		// failed.
		return exception.refused(type, environment)
	}
}
