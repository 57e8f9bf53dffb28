package io.telrarel.orknux.connector.model

/** What a decision question asks for: a yes-or-no score (NOUL), one of its options (CHOICE), a text or a number. */
enum class DecisionQuestionKind { NOUL, CHOICE, TEXT, NUMBER }
