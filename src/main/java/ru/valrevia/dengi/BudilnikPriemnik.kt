package ru.valrevia.dengi

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.time.LocalDate

class BudilnikPriemnik : BroadcastReceiver() {

    override fun onReceive(c: Context, i: Intent) {
        // goAsync keeps the broadcast alive after onReceive returns, so the work below can run on
        // a background thread.
        val pending = goAsync()
        Thread {
            try {
                runCatching<Unit> { when (i.action) {
                    Budilniki.NAPOMINANIE -> Napominaniya.srabotat(c)
                    Budilniki.PODPISKI -> {
                        val prof = Prilozhenie.vedetBiznes(c)
                        val bez = Prilozhenie.etoBiznes(c)
                        // Кредиты — в любом режиме; подписки, долги и риски — только вне режима бизнеса.
                        runCatching { Kredity.napomnit(c) }
                        if (!bez) { Podpiski.obnovit(c); Podpiski.napomnit(c, LocalDate.now()); Dolgi.napomnit(c); Riski.napomnit(c) }
                        if (prof) { Biznes.napomnit(c); Taksi.dogonyatArendu(c); Sezon.napomnit(c); Arenda.napomnit(c); Arenda.primenit(c) }
                        // Остальное — в отдельном потоке, ошибки каждого шага глушатся.
                        Thread {
                            // Почта раз в день: чеки из папки и новые письма всего ящика, если так настроено.
                            if (!bez && Pochta.nastroena(c)) runCatching { if (Pochta.avto(c)) Pochta.zabrat(c); if (PochtaVsya.avto(c)) PochtaVsya.skanirovat(c) }
                            if (!bez) runCatching { Cheki.sopostavitOzhidayushchie(c) }
                            runCatching { if (prof && TBiznes.nastroen(c)) TBiznes.sinhr(c) }
                            if (!bez) runCatching { Peredacha.peredat(c) }
                        }.start()
                    }
                } }
                // Alarms fire only once, so every firing must schedule the next ones.
                Budilniki.vse(c)          // переназначить все будильники
                if (!Prilozhenie.etoBiznes(c)) Vidzhet.obnovit(c)
                // Семья — только вне режима бизнеса.
                if (!Prilozhenie.etoBiznes(c) && Semya.vklyuchena(c)) { Semya.zapusk(c); Semya.sinhr(c) }
                Obnovlenie.proverit(c)  // проверка новой версии
            } catch (_: Throwable) {
            }
            // Also reached after any failure, because the catch swallows every Throwable. Without
            // finish, the broadcast is never released.
            pending.finish()
        }.start()
    }
}
