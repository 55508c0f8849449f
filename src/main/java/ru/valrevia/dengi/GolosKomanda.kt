/*
 * Turns a spoken phrase into an action on the money database plus a reply text, and answers a
 * cross-app bridge with that reply only for allowed callers. dlyaMosta checks the caller through
 * zovutDela and DengiMost.razresheno, then runs vypolnit and wraps its text, or the thrown error,
 * in a Bundle. vypolnit tries four branches in order: correcting the latest record, section
 * commands, budget commands, and finally recording the phrase as expenses or incomes. The first
 * branch that produces an answer wins.
 */
package ru.valrevia.dengi

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import android.os.Bundle
import java.security.MessageDigest
import java.time.LocalDate

/**
 * Голосовые команды: разбор сказанной фразы, выполнение и текст ответа.
 */
object GolosKomanda {

    /** Название на экране. */
    fun nazvanie(c: Context): String =
        if (c.packageName == "ru.valrevia.biznes") "Бизнес" else "Деньги"

    /** Пакеты, которым можно передавать фразы через мост. */
    private val PAKETY_CHUZHIE = setOf(
        "ru.valrevia.dela", "ru.valrevia.zarulem", "ru.valrevia.poputi",
    )

    /** SHA-256 сертификата подписи, которым должен быть подписан вызывающий пакет. */
    private const val KLYUCH_SERTIFIKATA =
        "b4ac7929e81095375101254d4c2dbaff2f990592f2044419337508fdb365174b"

    /**
     * Проверяет, что вызывающий пакет из списка и подписан нужным сертификатом.
     */
    fun zovutDela(c: Context, paket: String?): Boolean {
        // Null or unlisted packages are rejected before any PackageManager lookup.
        if (paket == null || paket !in PAKETY_CHUZHIE) return false
        return try {
            val pm = c.packageManager
            // API 28 and up uses GET_SIGNING_CERTIFICATES and signingInfo; older versions fall
            // back to the deprecated signatures field.
            val info = if (Build.VERSION.SDK_INT >= 28) {
                pm.getPackageInfo(paket, PackageManager.GET_SIGNING_CERTIFICATES)
            } else {
                @Suppress("DEPRECATION")
                pm.getPackageInfo(paket, PackageManager.GET_SIGNATURES)
            }
            @Suppress("DEPRECATION")
            val podpisi: List<Signature> = if (Build.VERSION.SDK_INT >= 28) {
                // A null signingInfo or signer array yields an empty list, which is then refused.
                info.signingInfo?.apkContentsSigners?.toList() ?: emptyList()
            } else {
                info.signatures?.toList() ?: emptyList()
            }
            if (podpisi.isEmpty()) return false
            // Each certificate is hashed with SHA-256 and rendered as lowercase hex, two digits
            // per byte, so the match is exact string equality with the constant; one matching
            // signer is enough.
            podpisi.any { s ->
                MessageDigest.getInstance("SHA-256").digest(s.toByteArray())
                    .joinToString("") { "%02x".format(it) } == KLYUCH_SERTIFIKATA
            }
        } catch (e: Exception) {
            // Any failure, such as the package not being installed, counts as not allowed.
            false
        }
    }

    /** Ответ для моста: разрешение и текст ответа на фразу. */
    fun dlyaMosta(c: Context, paket: String?, fraza: String?): Bundle {
        val b = Bundle()
        // On refusal the Bundle carries only razresheno=false and no tekst key.
        if (!zovutDela(c, paket) || !DengiMost.razresheno(c)) {
            b.putBoolean("razresheno", false)
            return b
        }
        b.putBoolean("razresheno", true)
        // Throwable is caught, so even errors become a reply text instead of failing the bridge
        // call; a null fraza becomes empty and gets the "not heard" reply.
        b.putString("tekst", try {
            vypolnit(c, fraza ?: "")
        } catch (e: Throwable) {
            "Не получилось: ${e.message ?: "ошибка"}."
        })
        return b
    }

    /** Разбирает фразу, выполняет команду и возвращает текст ответа. */
    fun vypolnit(c: Context, fraza: String): String {
        val fr = fraza.trim()
        if (fr.isBlank()) return "Не расслышала."
        val baza = Baza.poluchit(c)
        val segodnya = LocalDate.now()

        // 1. Правка последней записи, если она не старше шести часов.
        val popravka = Popravki.razobrat(fr)
        if (popravka != null) {
            val poslednyaya = baza.poslednyayaZapis()
            // Six hours is 6 × 3,600,000 = 21,600,000 ms; an older record, or none at all, cannot
            // be corrected by voice.
            if (poslednyaya == null || System.currentTimeMillis() - poslednyaya.sozdano > 6 * 3_600_000L) {
                return "Не нашла свежей записи, которую поправить."
            }
            if (popravka.udalit) {
                baza.udalit(poslednyaya.id)
                Izmeneniya.otmetit()
                return "Удалила: ${poslednyaya.opisanie} ${Summa.tekst(poslednyaya.summa)}."
            }
            // Transfers to self and project-type changes are not applied here; the user is sent to
            // the screen instead.
            if (popravka.perevodSebe || popravka.proektTip != null) {
                return "Это лучше поправить на экране — нажмите на запись в ленте."
            }
            val novaya = Popravki.primenit(poslednyaya, popravka)
            baza.izmenit(novaya)
            // Koshelek.smenil runs only when the correction moved the record to a different
            // wallet.
            if (novaya.koshelek != poslednyaya.koshelek) Koshelek.smenil(c, novaya)
            Izmeneniya.otmetit()
            return Popravki.tekst(novaya)
        }

        // 2. Команды отдельных разделов.
        val otvet = Taksi.komanda(c, fr) ?: MozhnoKupit.otvet(c, fr)
            ?: Dolgi.komanda(c, fr) ?: Kopilki.komanda(c, fr)
        // The elvis chain stops at the first non-null answer, so Taksi is tried before
        // MozhnoKupit, Dolgi and Kopilki.
        if (otvet != null) return otvet

        // 3. Команды с расчётом бюджета за текущий период.
        val dniZarplaty = Nastroyki.dniZarplaty(c)
        val okno = Byudzhet.period(segodnya, dniZarplaty)
        // Period lookups and the budget are passed as lambdas, so the database reads and
        // Byudzhet.poschitat run only if Komandy.otvetit invokes them.
        val komandnyj = Komandy.otvetit(fr, segodnya, { a, b -> baza.zaDni(a, b) }, {
            Byudzhet.poschitat(baza.zaDni(okno.nachalo, segodnya), segodnya, dniZarplaty,
                Nastroyki.dohodPlan(c), Nastroyki.kopit(c))
        }, { Podpiski.dlyaOtveta(c) })
        if (komandnyj != null) return komandnyj

        // 4. Иначе фраза — расход или доход: записать.
        val cherno = RazborDeneg.razobrat(fr, segodnya)
        if (cherno.isEmpty()) {
            return "Не поняла. Скажите, например: кофе 250 — или: сколько можно сегодня."
        }
        val skazannoe = cherno.map { ch ->
            val z = Operaciya(
                summa = ch.summa, dohod = ch.dohod, kategoriya = ch.kategoriya,
                opisanie = ch.opisanie, den = ch.den, istochnik = "golos",
                koshelek = ch.koshelek, proekt = ch.proekt,
            )
            // The id returned by baza.dobavit is copied into the record before Uchet.posle, so the
            // follow-up sees the stored row.
            Uchet.posle(c, z.copy(id = baza.dobavit(z)))
            // Incomes are reported by the word "доход" rather than by their description.
            val chto = if (ch.dohod) "доход" else ch.opisanie
            "$chto ${Summa.tekst(ch.summa)}, ${ch.kategoriya}"
        }
        // Changes are marked once after all entries, not once per entry.
        Izmeneniya.otmetit()
        // Entries are joined with "; ", so two parsed items give one reply listing both, followed
        // by a hint on how to undo.
        return "Записала: ${skazannoe.joinToString("; ")}. Ошиблась — скажите: удали последнюю."
    }
}
