/*
 * Schedules two kinds of local notification through AlarmManager broadcasts to AvisoVoltaReceiver.
 * The first is a one-shot reminder whose title and text travel in the alarm's extras. The second
 * is a recurring remote fetch that reads a small JSON message over HTTPS and shows it when its
 * filters pass. Both paths end in notifica, which shows nothing while naFrente is true or
 * notifications are off. State is shared in the PREFS SharedPreferences file: reminder fire time,
 * remote URL, interval, level, last play time and last shown message id. configurarRemoto must run
 * first for the fetch loop to start, and each fetch then arms the next.
 */
package com.valbezo

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.graphics.drawable.toBitmap
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

// Lembrete local "voltar ao Rei": agenda uma notificação que o sistema dispara
// depois de `segundos`, via AlarmManager + AvisoVoltaReceiver.
object AvisoVolta {
    private const val TAG = "ValbeZoMobile"
    /**
     * These ids serve both as notification ids and as PendingIntent request codes; keeping them
     * distinct stops the reminder and the remote message from replacing each other's notification
     * or tap intent.
     */
    private const val ID = 7701
    private const val ID_BUSCA = 7702
    private const val ID_RECADO = 7703
    private const val CANAL = "volta"
    const val PREFS = "pythera_aviso"
    const val ACAO_BUSCA = "com.valbezo.AVISO_BUSCA"

    // true enquanto o jogo está na frente.
    @Volatile
    var naFrente: Boolean = false

    /**
     * Always builds the same explicit Intent with request code ID. PendingIntent matching ignores
     * extras, so cancelar's call with null title and text still finds the alarm set by agendar,
     * and FLAG_UPDATE_CURRENT there swaps in the new extras.
     */
    private fun pendente(ctx: Context, titulo: String?, texto: String?, flags: Int): PendingIntent? {
        val intent = Intent(ctx, AvisoVoltaReceiver::class.java)
        titulo?.let { intent.putExtra("titulo", it) }
        texto?.let { intent.putExtra("texto", it) }
        return PendingIntent.getBroadcast(ctx, ID, intent, PendingIntent.FLAG_IMMUTABLE or flags)
    }

    fun agendar(ctx: Context, segundos: Int, titulo: String, texto: String) {
        try {
            // Delays under a minute and empty text are silently ignored; for example, segundos 30
            // schedules nothing and leaves any earlier reminder in place.
            if (segundos < 60 || titulo.isEmpty() || texto.isEmpty()) return
            // Multiplying by 1000L keeps the math in Long: 3600 s gives now + 3,600,000 ms without
            // Int overflow for large delays.
            val quando = System.currentTimeMillis() + segundos * 1000L
            val pi = pendente(ctx, titulo, texto, PendingIntent.FLAG_UPDATE_CURRENT) ?: return
            val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // From API 23, setAndAllowWhileIdle lets the alarm fire during Doze; older versions
            // use plain set. Scheduling again with the same PendingIntent replaces the previous
            // reminder instead of adding a second one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, quando, pi)
            else am.set(AlarmManager.RTC_WAKEUP, quando, pi)
            // Guarda o horário do disparo.
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putLong("quando", quando).apply()
            Log.d(TAG, "avisoVolta: agendado para daqui a ${segundos}s")
        } catch (e: Exception) {
            Log.w(TAG, "avisoVolta: nao agendou: $e")
        }
    }

    fun cancelar(ctx: Context) {
        try {
            // FLAG_NO_CREATE: se não havia agendamento, não cria nada só para cancelar.
            val pi = pendente(ctx, null, null, PendingIntent.FLAG_NO_CREATE)
            if (pi != null) {
                val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                am.cancel(pi)
                pi.cancel()
                Log.d(TAG, "avisoVolta: cancelado")
            }
            // The stored time is removed even when no alarm was found, so prefs never keep a
            // leftover 'quando'.
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove("quando").apply()
        } catch (e: Exception) {
            Log.w(TAG, "avisoVolta: nao cancelou: $e")
        }
    }

    // Chamado pelo AvisoVoltaReceiver quando o alarme dispara.
    fun mostrar(ctx: Context, titulo: String, texto: String) {
        // Já disparou: limpa o horário agendado.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove("quando").apply()
        // The fixed ID means a new reminder replaces an old one that is still visible.
        notifica(ctx, ID, titulo, texto)
    }

    // Mostra uma notificação no canal do lembrete. Não mostra com o jogo na frente
    // nem com as notificações do app desligadas. Devolve true se a notificação saiu.
    private fun notifica(ctx: Context, id: Int, titulo: String, texto: String): Boolean {
        try {
            // This is checked when the alarm fires, not when it is scheduled, so a reminder that
            // comes due with the game in front is dropped, not postponed.
            if (naFrente) {
                Log.d(TAG, "avisoVolta: venceu com o jogo na frente, nao mostra")
                return false
            }
            val nm = NotificationManagerCompat.from(ctx)
            if (!nm.areNotificationsEnabled()) {
                Log.d(TAG, "avisoVolta: venceu sem permissao de notificacao, nao mostra")
                return false
            }
            // Channels exist only from API 26; creating an existing channel again does no harm, so
            // this runs on every notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val canal = NotificationChannel(
                    CANAL, "Avisos do Rei", NotificationManager.IMPORTANCE_DEFAULT,
                )
                canal.description = "Lembrete para voltar ao jogo"
                val mgr = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                mgr.createNotificationChannel(canal)
            }
            // Toque na notificação reabre o app.
            val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
            // launch is null when the package has no launcher activity, and the notification then
            // has no tap action. The request code id keeps the reminder's and the message's tap
            // intents apart.
            val piAbrir = launch?.let {
                PendingIntent.getActivity(
                    ctx, id, it,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
            }
            val builder = NotificationCompat.Builder(ctx, CANAL)
                .setSmallIcon(android.R.drawable.star_big_on)
                .setContentTitle(titulo)
                .setContentText(texto)
                .setStyle(NotificationCompat.BigTextStyle().bigText(texto))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            piAbrir?.let { builder.setContentIntent(it) }
            // The large icon is optional: a failure loading or scaling the app icon still lets the
            // notification go out.
            try {
                val icone = ctx.packageManager.getApplicationIcon(ctx.packageName)
                builder.setLargeIcon(icone.toBitmap(128, 128))
            } catch (_: Exception) {}
            nm.notify(id, builder.build())
            Log.d(TAG, "avisoVolta: mostrado")
            return true
        } catch (e: SecurityException) {
            // Android 13+ sem a permissão POST_NOTIFICATIONS.
            Log.w(TAG, "avisoVolta: sem permissao: $e")
        } catch (e: Exception) {
            Log.w(TAG, "avisoVolta: nao mostrou: $e")
        }
        // Reached only after a caught exception, so recado treats the message as not shown.
        return false
    }

    // ---- Aviso remoto -----------------------------------------------------
    // Busca periodicamente um JSON com um recado. O alarme com a ação ACAO_BUSCA
    // dispara a busca: um GET curto numa thread e, dado um recado válido e ainda
    // não visto, notifica; depois rearma a próxima busca.

    private fun pendenteBusca(ctx: Context, flags: Int): PendingIntent? {
        // The action, not extras, tells the receiver this is a fetch tick; request code ID_BUSCA
        // keeps it apart from the reminder alarm.
        val intent = Intent(ctx, AvisoVoltaReceiver::class.java).setAction(ACAO_BUSCA)
        return PendingIntent.getBroadcast(ctx, ID_BUSCA, intent, PendingIntent.FLAG_IMMUTABLE or flags)
    }

    // Arma a próxima busca a partir de agora.
    private fun armarBusca(ctx: Context) {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val url = p.getString("remoto_url", "") ?: ""
        // Without a stored https URL no alarm is armed, which stops the fetch loop until
        // configurarRemoto sets one.
        if (!url.startsWith("https://")) return
        // Intervalo entre 1min e 24h; padrão de 2h.
        val intervalo = p.getInt("remoto_intervalo", 7200).coerceIn(60, 86_400)
        val pi = pendenteBusca(ctx, PendingIntent.FLAG_UPDATE_CURRENT) ?: return
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Only one alarm is set here; repetition comes from buscar calling this again when it
        // finishes.
        val quando = System.currentTimeMillis() + intervalo * 1000L
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, quando, pi)
        else am.set(AlarmManager.RTC_WAKEUP, quando, pi)
    }

    // Guarda URL + intervalo + nível para a busca, grava a hora deste uso (usada
    // por 'parado_horas') e arma a busca — ou cancela, se a URL não é https.
    fun configurarRemoto(ctx: Context, url: String, intervaloSeg: Int, nivel: Int) {
        try {
            val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // A non-https URL turns the feature off: the URL is dropped and any armed fetch alarm
            // is cancelled, while level and last play data stay.
            if (!url.startsWith("https://")) {
                p.edit().remove("remoto_url").apply()
                pendenteBusca(ctx, PendingIntent.FLAG_NO_CREATE)?.let {
                    (ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(it)
                    it.cancel()
                }
                return
            }
            val mudouUrl = p.getString("remoto_url", "") != url
            // The default 0 makes a first call count as changed. The raw value is stored and only
            // clamped when the alarm is armed.
            val mudouIntervalo = p.getInt("remoto_intervalo", 0) != intervaloSeg
            // ultimo_jogo is stored in seconds, the same clock recado uses for 'agora' when
            // checking parado_horas.
            p.edit()
                .putString("remoto_url", url)
                .putInt("remoto_intervalo", intervaloSeg)
                .putInt("nivel", nivel)
                .putLong("ultimo_jogo", System.currentTimeMillis() / 1000)
                .apply()
            // Mudou URL ou intervalo, ou não há alarme armado → arma de novo.
            // Senão o alarme atual segue; cada busca rearma a próxima.
            if (mudouUrl || mudouIntervalo ||
                pendenteBusca(ctx, PendingIntent.FLAG_NO_CREATE) == null
            ) {
                // Arming again restarts the countdown from now, so this is skipped when nothing
                // changed and an alarm already exists.
                armarBusca(ctx)
                Log.d(TAG, "avisoRemoto: busca armada a cada ${intervaloSeg}s")
            }
        } catch (e: Exception) {
            Log.w(TAG, "avisoRemoto: nao configurou: $e")
        }
    }

    // Busca e entrega um recado válido numa thread de fundo, com timeouts curtos.
    // Ao fim, sempre rearma a próxima busca e chama `fim`, inclusive em erro.
    fun buscar(ctx: Context, fim: () -> Unit) {
        // Network calls are not allowed on the main thread that runs the broadcast; the receiver
        // keeps the broadcast alive until fim runs.
        Thread {
            try {
            val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val url = prefs.getString("remoto_url", "") ?: ""
            // This return, and the ones below, still pass through the outer finally, so the next
            // fetch is armed and fim is called.
            if (!url.startsWith("https://")) return@Thread
            val con = URL(url).openConnection() as HttpsURLConnection
            con.connectTimeout = 5000
            con.readTimeout = 5000
            con.useCaches = false
            // Não segue redirecionamentos.
            con.instanceFollowRedirects = false
            con.setRequestProperty("Accept", "application/json")
            val corpo: String
            try {
                // Any status other than 200, including a redirect that is not followed, yields no
                // message.
                if (con.responseCode != HttpURLConnection.HTTP_OK) return@Thread
                val sb = StringBuilder()
                val buf = CharArray(2048)
                // Reads in 2048-char chunks and stops once more than 8192 are buffered, so a body
                // longer than 8192 chars is then rejected by the length check.
                InputStreamReader(con.inputStream, Charsets.UTF_8).use { r ->
                    while (sb.length <= 8192) {
                        val n = r.read(buf)
                        if (n < 0) break
                        sb.append(buf, 0, n)
                    }
                }
                corpo = sb.toString()
            } finally {
                con.disconnect()
            }
            // Fewer than 2 chars cannot hold a JSON object; malformed JSON throws in the
            // constructor and lands in the catch.
            if (corpo.length !in 2..8192) return@Thread
            recado(ctx, JSONObject(corpo))
            } catch (e: Exception) {
                Log.d(TAG, "avisoRemoto: sem recado: $e")
            } finally {
                try {
                    // Arming has its own guard so an error here still lets fim release the
                    // broadcast.
                    armarBusca(ctx)
                } catch (_: Exception) {}
                fim()
            }
        }.start()
    }

    // Entrega o recado se ele casa com o personagem e é novo. 'id' é obrigatório e
    // vira a chave de "já visto". Título e texto têm limite de tamanho. Sem
    // 'qualquer_hora', só entrega entre 09h e 22h. NÃO repete algo já mostrado.
    private fun recado(ctx: Context, j: JSONObject) {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // opt getters return the default for missing keys instead of throwing. Title and text are
        // cut to 80 and 400 chars before the emptiness check.
        val id = j.optString("id", "")
        val titulo = j.optString("titulo", "").take(80)
        val texto = j.optString("texto", "").take(400)
        if (id.isEmpty() || titulo.isEmpty() || texto.isEmpty()) return
        // Only the last shown id is remembered, so an older message can show again after a newer
        // one.
        if (id == p.getString("remoto_id", "")) return
        val agora = System.currentTimeMillis() / 1000
        // de and ate are Unix seconds; missing keys give an open window from 0 to Long.MAX_VALUE.
        if (agora < j.optLong("de", 0L)) return
        if (agora > j.optLong("ate", Long.MAX_VALUE)) return
        val nivel = p.getInt("nivel", 0)
        // The level comes from the last configurarRemoto call and defaults to 0.
        if (nivel < j.optInt("level_min", 0)) return
        if (nivel > j.optInt("level_max", Int.MAX_VALUE)) return
        // 'ultimo_jogo' é gravado em configurarRemoto.
        val parado = j.optInt("parado_horas", 0)
        // For example, parado_horas 3 needs at least 10800 s since ultimo_jogo. If ultimo_jogo was
        // never written, its default of 0 lets any positive value pass.
        if (parado > 0 && agora - p.getLong("ultimo_jogo", 0L) < parado * 3600L) return
        if (!j.optBoolean("qualquer_hora", false)) {
            // Uses the device's local time zone. Outside 9:00–21:59 the message is skipped and can
            // come back on a later fetch.
            val hora = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
            if (hora < 9 || hora >= 22) return
        }
        // Marca como visto só se a notificação saiu; senão o recado volta na
        // próxima busca.
        if (notifica(ctx, ID_RECADO, titulo, texto)) {
            p.edit().putString("remoto_id", id).apply()
            Log.d(TAG, "avisoRemoto: recado ${id} mostrado")
        }
    }
}
