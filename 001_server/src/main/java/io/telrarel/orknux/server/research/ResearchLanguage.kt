package io.telrarel.orknux.server.research

/** The language register of a research report. */
enum class ResearchLanguage { ACADEMIC, COLLOQUIAL, FORMAL }
