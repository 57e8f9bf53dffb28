package io.telrarel.orknux.server.action

/**
 * How many arguments [code]'s entry takes, read from its declaration without running it: the
 * JavaScript `function main` (else the default-exported function), the Python `def main`. Null where
 * that cannot be read: no such declaration, or one that takes any number (`...rest`, `*args`).
 * Functions and tools are handed their params and then their externals, so saving one whose code
 * takes another number is refused.
 */
fun argumentsTaken(code: String, language: CodeLanguage): Int? {
    val declared = when (language) {
        CodeLanguage.TYPESCRIPT -> JS_MAIN.find(code) ?: JS_DEFAULT.find(code)
        CodeLanguage.PYTHON -> PY_MAIN.find(code)
    } ?: return null
    var depth = 0
    val list = StringBuilder()
    // Scans from just after `(` to its matching `)`. Commas inside nested brackets become spaces,
    // so only top-level commas split. E.g. `main(a, {b, c}, d = f(1, 2))` gives 3.
    for (c in code.substring(declared.range.last + 1)) {
        if (c == ')' && depth == 0) break
        if (c in "([{") depth++
        if (c in ")]}") depth--
        list.append(if (c == ',' && depth > 0) ' ' else c)
    }
    // Empty pieces are dropped, so `main()` gives 0.
    val names = list.split(',').map { it.trim() }.filter { it.isNotEmpty() }
    if (names.any { it.startsWith("...") || it.startsWith("*") }) return null
    return names.size
}

private val JS_MAIN = Regex("""function\s*\*?\s*main\s*\(""")
private val JS_DEFAULT = Regex("""export\s+default\s+(?:async\s+)?(?:function\s*\*?\s*[\w$]*\s*)?\(""")
private val PY_MAIN = Regex("""def\s+main\s*\(""")
