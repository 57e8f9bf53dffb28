package io.telrarel.orknux.server.workflow

import io.telrarel.orknux.connector.model.DecisionOption
import io.telrarel.orknux.connector.model.DecisionQuestion
import io.telrarel.orknux.connector.model.DecisionQuestionKind
import tools.jackson.databind.JsonNode
import tools.jackson.databind.ObjectMapper
import tools.jackson.databind.json.JsonMapper

/**
 * What a decision node asks.
 *
 * Several questions go out at once; every answer comes back, and the branch is read from the
 * answer to [branchQuestion].
 */
data class DecisionSpec(
    val questions: List<DecisionQuestion> = emptyList(),
    /** The key of the question whose answer the edges branch on. */
    val branchQuestion: String? = null,
    val threshold: Double? = null,
) {
    /** The question the branch is read from, if [branchQuestion] names one that can branch. */
    fun branching(): DecisionQuestion? {
        val key = branchQuestion ?: return null
        // The key must match a question of a kind that can branch; a matching key on any other
        // kind gives null.
        return questions.find { it.key == key && branches(it.kind) }
    }

    /**
     * The ways out of this branch. A yes or no question has two ways; a multiple choice question
     * has one per option.
     */
    fun ways(): List<String> {
        // With no branching question there are no ways out, so the list is empty.
        val question = branching() ?: return emptyList()
        return when (question.kind) {
            // A NOUL question always yields exactly "yes" then "no", whatever options it holds.
            DecisionQuestionKind.NOUL -> listOf(YES, NO)
            else -> question.options.map { it.name }
        }
    }

    companion object {
        val EMPTY: DecisionSpec = DecisionSpec()

        const val YES: String = "yes"
        const val NO: String = "no"

        fun branches(kind: DecisionQuestionKind): Boolean =
            kind == DecisionQuestionKind.CHOICE || kind == DecisionQuestionKind.NOUL

        /** Serializes a [DecisionSpec] to its JSON column form. */
        fun write(
            spec: DecisionSpec,
            mapper: ObjectMapper,
        ): String =
            mapper.writeValueAsString(
                mapOf(
                    "questions" to spec.questions.map { question ->
                        mapOf(
                            "key" to question.key,
                            "kind" to question.kind.name,
                            "instructions" to question.instructions,
                            "options" to
                                question.options.map { option ->
                                    mapOf("name" to option.name, "description" to option.description)
                                },
                        )
                    },
                    "branchQuestion" to spec.branchQuestion,
                    "threshold" to spec.threshold,
                ),
            )

        /** Deserializes the JSON column form, tolerating an absent or malformed blob. */
        fun read(
            json: String?,
            mapper: ObjectMapper,
        ): DecisionSpec {
            // A null, empty or whitespace-only column reads as a spec with no questions and no
            // branch question.
            if (json.isNullOrBlank()) return EMPTY
            // Unparseable JSON also falls back to the empty spec instead of failing the read.
            val node = runCatching { mapper.readTree(json) }.getOrNull() ?: return EMPTY
            val questions =
                node.path("questions").values().mapNotNull { question ->
                    val kind = question.text("kind")?.let { name -> DecisionQuestionKind.entries.find { it.name == name } } ?: return@mapNotNull null
                    DecisionQuestion(
                        key = question.text("key").orEmpty(),
                        kind = kind,
                        instructions = question.text("instructions").orEmpty(),
                        options = question.path("options").values().map { DecisionOption(it.text("name").orEmpty(), it.text("description").orEmpty()) },
                    )
                }
            // branchQuestion is kept as stored even if no question has that key; branching() then
            // returns null.
            return DecisionSpec(
                questions = questions,
                branchQuestion = node.text("branchQuestion"),
                threshold = node.path("threshold").let { if (it.isNumber) it.asDouble() else null },
            )
        }

        /**
         * Used only by the one-argument read, for callers without a mapper of their own.
         */
        private val PLAIN: ObjectMapper = JsonMapper.builder().build()

        fun read(json: String?): DecisionSpec = read(json, PLAIN)

        /**
         * Non-string values, such as numbers or null, count as absent rather than being converted
         * to text.
         */
        private fun JsonNode.text(name: String): String? = path(name).takeIf { it.isString }?.stringValue()
    }
}
