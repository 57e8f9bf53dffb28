package io.telrarel.orknux.server.design

import com.github.miachm.sods.SpreadSheet
import io.telrarel.orknux.server.Caller
import io.telrarel.orknux.server.StandInDirectory
import io.telrarel.orknux.server.model.ModelStandIn
import java.io.ByteArrayOutputStream
import java.net.CookieManager
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.util.Base64
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.openxmlformats.schemas.spreadsheetml.x2006.main.STCellFormulaType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.web.server.LocalServerPort
import org.springframework.test.context.DynamicPropertyRegistry
import org.springframework.test.context.DynamicPropertySource
import tools.jackson.databind.JsonNode
import tools.jackson.databind.json.JsonMapper
import com.github.miachm.sods.Sheet as OdsSheet

/** Sheets from the server's start: formulas computed, files of each kind imported and exported, and the assistant beside one. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class SheetsTest {

    @LocalServerPort var port = 0

    private val mapper = JsonMapper.builder().build()

    private fun ada() = Caller(port).also { assertEquals(200, it.signIn("ada", "ada-password").status) }

    private fun Caller.workspace(): Long =
        graphql("mutation { createWorkspace(input: {name: \"Sheets ${System.nanoTime()}\"}) { id } }").path("createWorkspace").path("id").asLong()

    /** The first tab's computed values, as "address=value shown". */
    private fun cells(values: String): List<String> =
        mapper.readTree(values).path("tabs").path(0).path("values").properties().map { "${it.key}=${it.value.path("f").asString()}" }

    private fun Caller.import(ws: Long, filename: String, bytes: ByteArray): JsonNode = graphql(
        "mutation(\$w: ID!, \$f: String!, \$b: String!) { importSheet(workspaceId: \$w, filename: \$f, file: \$b) { id name workbook values } }",
        mapOf("w" to ws, "f" to filename, "b" to Base64.getEncoder().encodeToString(bytes)),
    ).path("importSheet")

    @Test
    fun `a sheet is saved with formulas, its values computed, and imported from and exported to XLSX, ODS and CSV`() {
        val ada = ada()
        val ws = ada.workspace()
        val made = ada.graphql("mutation(\$w: ID!) { createSheet(workspaceId: \$w, name: \"Costs\") { id revision catalogName } }", mapOf("w" to ws)).path("createSheet")
        assertEquals("1|General", "${made.path("revision").asString()}|${made.path("catalogName").asString()}")
        val id = made.path("id").asLong()
        val book = "{\"tabs\":[{\"name\":\"Costs\",\"cells\":{\"A1\":\"4\",\"A2\":\"6\",\"A3\":\"=SUM(A1:A2)*2\"}}]}"
        val save = "mutation(\$id: ID!, \$b: String!, \$r: Int) { saveSheet(id: \$id, workbook: \$b, revision: \$r) { revision values } }"
        val saved = ada.graphql(save, mapOf("id" to id, "b" to book, "r" to 1)).path("saveSheet")
        assertEquals(2, saved.path("revision").asInt())
        assertTrue("A3=20" in cells(saved.path("values").asString()), saved.toString())
        assertEquals("SheetChanged", ada.graphql(save, mapOf("id" to id, "b" to book, "r" to 1)).path("error").asString())
        val unsaved = ada.graphql("query(\$w: ID!, \$b: String!) { sheetValues(workspaceId: \$w, workbook: \$b) }", mapOf("w" to ws, "b" to book.replace("*2", "*3"))).path("sheetValues")
        assertTrue("A3=30" in cells(unsaved.asString()), unsaved.toString())

        val xlsx = download("/api/sheets/$id/export/xlsx")
        val csv = download("/api/sheets/$id/export/csv")
        assertEquals("4\n6\n20", String(csv).trim().replace("\r", ""))
        val ods = ByteArrayOutputStream().also { out ->
            SpreadSheet().apply { appendSheet(OdsSheet("Costs", 3, 1).apply { getRange(0, 0).setValue(4.0); getRange(1, 0).setValue(6.0); getRange(2, 0).setValue(20.0); getRange(2, 0).setFormula("SUM(A1:A2)*2") }) }.save(out)
        }.toByteArray()
        val madeXlsx = ByteArrayOutputStream().also { out ->
            XSSFWorkbook().use { wb -> wb.createSheet("Costs").apply { createRow(0).createCell(0).setCellValue(4.0); createRow(1).createCell(0).setCellValue(6.0); createRow(2).createCell(0).cellFormula = "SUM(A1:A2)*2" }; wb.write(out) }
        }.toByteArray()
        for ((name, bytes) in listOf("exported.xlsx" to xlsx, "made.xlsx" to madeXlsx, "made.ods" to ods, "exported.csv" to csv)) {
            val imported = ada.import(ws, name, bytes)
            assertTrue("A3=20" in cells(imported.path("values").asString()), "$name: $imported")
            assertTrue(name.endsWith(".csv") || "SUM(A1:A2)*2" in imported.path("workbook").asString(), "$name: $imported")
        }
        assertEquals("SheetImportRefused", ada.graphql("mutation(\$w: ID!) { importSheet(workspaceId: \$w, filename: \"x.xlsx\", file: \"%%%\") { id } }", mapOf("w" to ws)).path("error").asString())
        assertEquals(
            listOf("Costs", "exported", "exported", "made", "made"),
            ada.graphql("query(\$w: ID!) { sheets(workspaceId: \$w) { name } }", mapOf("w" to ws)).path("sheets").values().map { it.path("name").asString() }.sorted(),
        )
        assertTrue(ada.graphql("mutation(\$id: ID!) { deleteSheet(id: \$id) }", mapOf("id" to id)).path("deleteSheet").asBoolean())
    }

    @Test
    fun `a tab's CSV computes what it reads of another tab, an XLSX without styles imports, one filled down keeps each cell's formula, and text not base64 is refused`() {
        val ada = ada()
        val ws = ada.workspace()
        val book = "{\"tabs\":[{\"name\":\"Costs\",\"cells\":{\"B4\":\"100\"}},{\"name\":\"Total\",\"cells\":{\"A1\":\"=Costs!B4\"}}]}"
        val id = ada.graphql("mutation(\$w: ID!, \$b: String!) { createSheet(workspaceId: \$w, name: \"Book\", workbook: \$b) { id } }", mapOf("w" to ws, "b" to book))
            .path("createSheet").path("id").asLong()
        assertEquals("100", String(download("/api/sheets/$id/export/csv?tab=1")).trim())

        // The styles part and what names it are left out of a workbook POI wrote.
        val styled = ByteArrayOutputStream().also { out -> XSSFWorkbook().use { wb -> wb.createSheet("Costs").createRow(0).createCell(0).setCellValue(7.0); wb.write(out) } }
        val plain = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { zip ->
                ZipInputStream(styled.toByteArray().inputStream()).use { read ->
                    generateSequence { read.nextEntry }.filter { it.name != "xl/styles.xml" }.forEach { entry ->
                        zip.putNextEntry(ZipEntry(entry.name))
                        zip.write(String(read.readBytes()).replace(Regex("<(Relationship|Override)[^>]*styles[^>]*/>"), "").toByteArray())
                    }
                }
            }
        }.toByteArray()
        assertTrue("A1=7" in cells(ada.import(ws, "plain.xlsx", plain).path("values").asString()))

        // A column filled down keeps its formula once, in its first cell; the cells below only point to it.
        val filled = ByteArrayOutputStream().also { out ->
            XSSFWorkbook().use { wb ->
                val tab = wb.createSheet("Costs")
                (0..2).forEach { row ->
                    tab.createRow(row).createCell(0).setCellValue(row + 1.0)
                    tab.getRow(row).createCell(1).ctCell.addNewF().apply {
                        t = STCellFormulaType.SHARED
                        si = 0
                        if (row == 0) {
                            ref = "B1:B3"
                            stringValue = "SUM(\$A\$1:A1)*2"
                        }
                    }
                }
                wb.write(out)
            }
        }.toByteArray()
        val read = ada.import(ws, "filled.xlsx", filled).path("workbook").asString()
        assertTrue(listOf("SUM(\$A\$1:A1)*2", "SUM(\$A\$1:A2)*2", "SUM(\$A\$1:A3)*2").all { "\"=$it\"" in read }, read)
        assertEquals("SheetImportRefused", ada.graphql("mutation(\$w: ID!) { importSheet(workspaceId: \$w, filename: \"x.csv\", file: \"Costs 12\") { id } }", mapOf("w" to ws)).path("error").asString())
    }

    @Test
    fun `the assistant answers about a sheet and writes its cells through its tools`() {
        val ada = ada()
        val ws = ada.workspace()
        val provider = ada.graphql("mutation(\$w: ID!, \$e: String!) { createModelProvider(workspaceId: \$w, input: {name: \"Local\", type: LLAMA_CPP, endpoint: \$e, authMethod: NONE}) { id } }",
            mapOf("w" to ws, "e" to ModelStandIn.wideEndpoint)).path("createModelProvider").path("id").asString()
        val model = ada.graphql("mutation(\$w: ID!, \$p: ID!) { createModel(workspaceId: \$w, input: {providerId: \$p, name: \"Tiny\", modelId: \"tiny-chat\", kind: CHAT}) { id } }",
            mapOf("w" to ws, "p" to provider)).path("createModel").path("id").asString()
        ada.graphql("mutation(\$m: ID!) { setModelEnabled(id: \$m, enabled: true) { enabled } }", mapOf("m" to model))
        val id = ada.graphql("mutation(\$w: ID!) { createSheet(workspaceId: \$w, name: \"Costs\", workbook: \"{\\\"tabs\\\":[{\\\"name\\\":\\\"Costs\\\",\\\"cells\\\":{\\\"A1\\\":\\\"4\\\"}}]}\") { id } }", mapOf("w" to ws))
            .path("createSheet").path("id").asLong()
        val ask = "mutation(\$id: ID!, \$m: ID!, \$t: String!) { askSheet(id: \$id, modelId: \$m, messages: [{role: \"user\", content: \$t}]) { answer changed sheet { revision values } } }"

        val write = "orknux_write_sheet_cells {\"sheet\": \"$id\", \"cells\": {\"A2\": \"=A1*10\"}}"
        val wrote = ada.graphql(ask, mapOf("id" to id, "m" to model, "t" to write)).path("askSheet")
        assertEquals("true|2", "${wrote.path("changed").asString()}|${wrote.path("sheet").path("revision").asString()}", wrote.toString())
        assertTrue("A2=40" in cells(wrote.path("sheet").path("values").asString()), wrote.toString())
        val read = ada.graphql(ask, mapOf("id" to id, "m" to model, "t" to "orknux_sheet {\"sheet\": \"$id\"}")).path("askSheet")
        assertTrue("orknux_sheet answered" in read.path("answer").asString() && "A1*10" in read.path("answer").asString(), read.toString())
    }

    /** The file at [path], fetched by a client of ada's own: the caller reads answers as text. */
    private fun download(path: String): ByteArray {
        val http = HttpClient.newBuilder().cookieHandler(CookieManager()).build()
        http.send(HttpRequest.newBuilder(URI("http://localhost:$port/api/session")).header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString("{\"username\":\"ada\",\"password\":\"ada-password\"}")).build(), HttpResponse.BodyHandlers.discarding())
        val answer = http.send(HttpRequest.newBuilder(URI("http://localhost:$port$path")).build(), HttpResponse.BodyHandlers.ofByteArray())
        assertEquals(200, answer.statusCode(), path)
        return answer.body()
    }

    companion object {
        @JvmStatic
        @DynamicPropertySource
        fun settings(registry: DynamicPropertyRegistry) {
            JdkXmlParsers.prefer()
            val data = Files.createTempDirectory("orknux-sheets")
            registry.add("ORKNUX_DATA") { data.toString() }
            StandInDirectory.register(registry)
        }
    }
}
