package ru.valrevia.dengi

import java.util.zip.ZipInputStream

// Минимальное чтение XLSX: лист с наименьшим номером, общие строки и значения ячеек.
object Xlsx {

	// наибольшее число колонок листа XLSX (последняя колонка XFD)
	private const val MAKS_KOLONOK = 16384

	// Возвращает строки листа как списки значений ячеек; null при любой ошибке.
	fun stroki(b: ByteArray): List<List<String>>? {
		try {
			// читаем нужные элементы zip
			val элементы = mutableMapOf<String, ByteArray>()
			ZipInputStream(b.inputStream()).use { zip ->
				while (true) {
					val e = zip.nextEntry ?: break
					// Only these entries are kept in memory, and the rest of the archive is
					// skipped.
					if (e.name == "xl/sharedStrings.xml" || e.name.startsWith("xl/worksheets/sheet") ||
						e.name == "xl/workbook.xml") {
						элементы[e.name] = zip.readBytes()
					}
				}
			}
			// Without sharedStrings every cell of type "s" reads as "".
			val obshchie = элементы["xl/sharedStrings.xml"]?.let { obshchieStroki(it) } ?: emptyList()
			// ищем лист с наименьшим номером
			val лист = элементы.keys.filter { it.startsWith("xl/worksheets/sheet") }
				.minByOrNull { Regex("\\d+").find(it)?.value?.toIntOrNull() ?: 99 } ?: return null
			// The name came from the map keys, so this lookup finds it.
			val данные = элементы[лист]!!
			// workbook не используется
			return list(данные, obshchie)
		} catch (e: Throwable) {
			// Catching Throwable means a broken zip or bad XML also ends in null.
			return null
		}
	}

	// парсер XML из массива байт
	private fun parser(b: ByteArray): org.xmlpull.v1.XmlPullParser {
		val f = org.xmlpull.v1.XmlPullParserFactory.newInstance()
		val p = f.newPullParser()
		p.setInput(b.inputStream(), "UTF-8")
		return p
	}

	// читаем shared strings (список строк) потоково через парсер
	private fun obshchieStroki(b: ByteArray): List<String> {
		val p = parser(b)
		val res = mutableListOf<String>()
		var tek: StringBuilder? = null
		var vText = false
		while (true) {
			val type = p.next()
			if (type == org.xmlpull.v1.XmlPullParser.END_DOCUMENT) break
			when (type) {
				org.xmlpull.v1.XmlPullParser.START_TAG -> when (p.name) {
					"si" -> tek = StringBuilder()
					"t" -> vText = true
				}
				// Several t runs inside one si join into a single string.
				org.xmlpull.v1.XmlPullParser.TEXT -> if (vText) tek?.append(p.text)
				org.xmlpull.v1.XmlPullParser.END_TAG -> when (p.name) {
					"t" -> vText = false
					"si" -> { res.add(tek.toString()); tek = null }
				}
			}
		}
		return res
	}

	// адрес ячейки вида A1 → индекс колонки 0-based
	private fun kolonka(ref: String): Int {
		var r = 0
		for (ch in ref.takeWhile { it.isLetter() }) {
			// Example: "AB1" gives 1, then 1*26+2 = 28, and the function returns 27.
			r = r * 26 + (ch - 'A' + 1)
			// Stops long letter runs before r can overflow, and -1 drops the cell.
			if (r > MAKS_KOLONOK || r < 0) return -1
		}
		// A ref with no letters gives -1, so the cell is dropped.
		return r - 1
	}

	private fun list(b: ByteArray, obshchie: List<String>): List<List<String>> {
		val p = parser(b)
		val st = mutableListOf<List<String>>()
		var kolons: MutableMap<Int, String>? = null
		var vText = false
		var tekHtml = StringBuilder()
		var tipHtml = ""
		var iKolonka = 0
		while (true) {
			val type = p.next()
			if (type == org.xmlpull.v1.XmlPullParser.END_DOCUMENT) break
			when (type) {
				org.xmlpull.v1.XmlPullParser.START_TAG -> when (p.name) {
					"row" -> kolons = sortedMapOf()
					"c" -> {
						val r = p.getAttributeValue(null, "r")
						// A cell without r takes the count of cells stored so far in the row.
						iKolonka = if (r != null) kolonka(r) else kolons?.size ?: 0
						tipHtml = p.getAttributeValue(null, "t") ?: ""
						tekHtml = StringBuilder()
					}
					"t", "v" -> vText = true
				}
				org.xmlpull.v1.XmlPullParser.TEXT -> if (vText) tekHtml.append(p.text)
				org.xmlpull.v1.XmlPullParser.END_TAG -> when (p.name) {
					"t", "v" -> vText = false
					"c" -> {
						// ячейки вне строки не учитываются
						val k = kolons
						if (k != null && iKolonka in 0 until MAKS_KOLONOK) {
							val zn = if (tipHtml == "s")
								// A missing or unparsable index gives "".
								obshchie.getOrNull(tekHtml.toString().trim().toIntOrNull() ?: -1) ?: ""
							else tekHtml.toString()
							// A repeated column index overwrites the earlier value.
							k[iKolonka] = zn
						}
					}
					"row" -> {
						val k = kolons
						// Rows with no kept cells are skipped, so output rows can shift from sheet
						// rows.
						if (!k.isNullOrEmpty()) {
							// заполняем пропущенные ячейки пустой строкой
							val ряд = (0..k.keys.max()).map { k[it] ?: "" }
							st.add(ряд)
						}
						kolons = null
					}
				}
			}
		}
		return st
	}

	// склеивает строки в текст CSV с разделителем ";"
	fun vCsv(stroki: List<List<String>>) =
		stroki.joinToString("\n") { r ->
			r.joinToString(";") { v ->
				if (v.contains(';') || v.contains('"') || v.contains('\n'))
					"\"" + v.replace("\"", "\"\"").replace('\n', ' ') + "\"" else v
			}
		}
}
