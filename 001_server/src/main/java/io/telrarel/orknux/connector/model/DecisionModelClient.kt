package io.telrarel.orknux.connector.model

import org.springframework.stereotype.Service
import tools.jackson.databind.JsonNode
import tools.jackson.databind.ObjectMapper
import tools.jackson.databind.node.ObjectNode

/**
 * Asks a chat model a decision node's questions about a run's state, all in one call, and reads
 * the answers back from the JSON object it answers with. A question the model leaves unanswered is
 * left out, which the node takes as unsure.
 */
@Service
class DecisionModelClient(
    private val chat: ModelChatClient,
    private val mapper: ObjectMapper,
) {
    /**
     * Every question goes in one call whose answer must be a JSON object.
     */
    fun decide(modelId: Long, state: JsonNode, questions: List<DecisionQuestion>): Decision {
        val turns = listOf(
            ChatTurn("system", INSTRUCTIONS),
            ChatTurn("user", "State:\n${mapper.writeValueAsString(state)}\n\nQuestions:\n" + questions.joinToString("\n") { asked(it) }),
        )
        val completion = try {
            chat.complete(modelId, turns, brief = Brief(jsonOutput = true))
        } catch (refused: RuntimeException) {
            // A thrown exception counts as permanent, so it is not asked again. A Failed
            // completion below is not permanent.
            return Decision.Failed(refused.message ?: refused.javaClass.simpleName, permanent = true)
        }
        val content = when (completion) {
            is ChatCompletion.Answered -> completion.content
            is ChatCompletion.Failed -> return Decision.Failed(completion.reason)
            is ChatCompletion.CalledTools -> return Decision.Failed("The model called tools instead of answering")
        }
        // Code fences are stripped first. An array or a bare value fails here.
        val answer = runCatching { mapper.readTree(unfenced(content)) }.getOrNull() as? ObjectNode
            ?: return Decision.Failed("The model's answer was no JSON object")
        val answers = mapper.createObjectNode()
        // Only string notes are kept. Absent notes give an empty list.
        val notes = answer.path("notes").values().mapNotNull { note -> note.takeIf { it.isString }?.stringValue() }.toMutableList()
        questions.forEach { question ->
            when (val given = answer.get(question.key)) {
                is ObjectNode -> answers.set(question.key, given)
                // A missing answer becomes a note and stays out of answers.
                null -> notes += "The model gave no answer to ${question.key}"
                else -> answers.set(question.key, shaped(question.kind, given))
            }
        }
        return Decision.Answered(answers, notes)
    }

    /** A bare answer put in the shape of its kind, as the model may leave the wrapping object out. */
    private fun shaped(kind: DecisionQuestionKind, given: JsonNode): ObjectNode {
        val node = mapper.createObjectNode()
        when (kind) {
            DecisionQuestionKind.NOUL -> node.set("noul", given)
            DecisionQuestionKind.CHOICE -> node.set("choice", given)
            DecisionQuestionKind.TEXT -> node.set("text", given)
            DecisionQuestionKind.NUMBER -> node.set("number", given)
        }
        return node
    }

    private fun asked(question: DecisionQuestion): String = when (question.kind) {
        DecisionQuestionKind.NOUL -> "- ${question.key} (yes or no; answer {\"noul\": a score from 0, no, to 1, yes}): ${question.instructions}"
        // Options with a blank description are listed by name alone, e.g. "pick one of a, b =
        // second path".
        DecisionQuestionKind.CHOICE -> "- ${question.key} (pick one of " + question.options.joinToString(", ") { o ->
            o.name + if (o.description.isBlank()) "" else " = ${o.description}"
        } + "; answer {\"choice\": the option, \"confidence\": 0 to 1}): ${question.instructions}"
        DecisionQuestionKind.TEXT -> "- ${question.key} (answer {\"text\": ..., \"confidence\": 0 to 1}): ${question.instructions}"
        DecisionQuestionKind.NUMBER -> "- ${question.key} (answer {\"number\": ..., \"confidence\": 0 to 1}): ${question.instructions}"
    }

    /**
     * "```json\n{...}\n```" gives "{...}". Text outside the fences is not removed.
     */
    private fun unfenced(content: String): String =
        content.trim().removePrefix("```json").removePrefix("```").removeSuffix("```").trim()

    private companion object {
        const val INSTRUCTIONS = "You decide questions about the state of a workflow run. Answer with one JSON object " +
            "only: a key for each question, holding the answer in the form the question asks for, and " +
            "\"notes\": a list of short remarks on how you decided."
    }
}
