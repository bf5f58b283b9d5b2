/*
 * Runs AvisoVolta under Robolectric to check its one-shot reminder alarm and its repeating
 * remote-message fetch. Tests call the public AvisoVolta entry points, then fire the next
 * scheduled alarm through the shadow AlarmManager and read what reached the shadow
 * NotificationManager. A MockWebServer over HTTPS on localhost serves the remote message, and each
 * fetch waits for the receiver's async pending result to finish. Shared state is the static
 * naFrente flag, the default time zone, the default SSL factory and the AvisoVolta.PREFS
 * preferences, which tests read and write directly.
 */
package com.valbezo

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import java.util.Calendar
import java.util.SimpleTimeZone
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBroadcastPendingResult

// Each reminder is delivered by firing the alarm that agendar set; each remote message is fetched
// from a local HTTPS server when the ACAO_BUSCA alarm fires.
@RunWith(RobolectricTestRunner::class)
class AvisoVoltaTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()
    private val alarmes = shadowOf(ctx.getSystemService(AlarmManager::class.java))
    private val avisos = shadowOf(ctx.getSystemService(NotificationManager::class.java))
    private val prefs = ctx.getSharedPreferences(AvisoVolta.PREFS, Context.MODE_PRIVATE)
    private val fuso = TimeZone.getDefault()
    private val servidor = MockWebServer()
    /**
     * A getter, so the port is read when a test builds the URL rather than when the field is set
     * up.
     */
    private val url get() = "https://localhost:${servidor.port}/recado.json"

    @Before
    fun sobeServidor() {
        val certificado = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        servidor.useHttps(HandshakeCertificates.Builder().heldCertificate(certificado).build().sslSocketFactory(), false)
        // Sets the process-wide default for HttpsURLConnection so it trusts the self-signed
        // localhost certificate served above.
        HttpsURLConnection.setDefaultSSLSocketFactory(
            HandshakeCertificates.Builder().addTrustedCertificate(certificado.certificate).build().sslSocketFactory(),
        )
        servidor.start()
    }

    @After
    fun volta() {
        // naFrente is static, so a test that sets it would otherwise leak it into later tests.
        AvisoVolta.naFrente = false
        servidor.shutdown()
        // filtrosSeguramORecado changes the default zone; this puts back the one captured in fuso.
        TimeZone.setDefault(fuso)
    }

    // Fires the armed alarm as the system would: it leaves the queue and its broadcast goes out.
    private fun dispara() {
        // Both the alarm and its PendingIntent are expected to exist; a missing alarm fails the
        // test with a null-pointer error.
        alarmes.nextScheduledAlarm!!.operation!!.send()
        // Sending only queues the broadcast; idling the main looper delivers it to the receiver
        // before the test checks the result.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The default extra sets qualquer_hora so the local-hour check does not block messages in
     * tests that are not about it.
     */
    private fun recado(id: String, extra: String = ""","qualquer_hora":true""") =
        """{"id":"$id","titulo":"$id","texto":"Recado $id"$extra}"""

    // Fires the armed fetch alarm into the receiver, then waits until the fetch releases the broadcast.
    private fun busca(resposta: MockResponse) {
        servidor.enqueue(resposta)
        dispara()
        // single() fails the test unless exactly one receiver is registered.
        val receiver = shadowOf(ctx).registeredReceivers.single().broadcastReceiver
        // The future completes only when the receiver finishes its pending result, so
        // notifications and the rearmed alarm exist once get returns; ten seconds bounds a fetch
        // that never finishes.
        Shadow.extract<ShadowBroadcastPendingResult>(shadowOf(receiver).originalPendingResult)
            .future.get(10, TimeUnit.SECONDS)
    }

    private fun busca(corpo: String) = busca(MockResponse().setBody(corpo))

    private fun titulos() = avisos.allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) }

    // A zone in which the local hour is now `hora`.
    private fun fusoNaHora(hora: Int): TimeZone {
        val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)
        // The offset is the wanted hour minus the current UTC hour. For example, at 20:00 UTC and
        // hora 3 the offset is -17 hours, which gives local 03:00.
        return SimpleTimeZone((hora - utc) * 3_600_000, "teste")
    }

    @Test
    fun agendarMostraOLembreteQuandoOAlarmeDispara() {
        val agora = System.currentTimeMillis()
        AvisoVolta.agendar(ctx, 60, "Antigo", "Substituido")
        AvisoVolta.agendar(ctx, 3600, "O Rei", "Volte ao reino")
        // The second call replaces the first alarm instead of adding one.
        assertEquals(1, alarmes.scheduledAlarms.size)
        // The trigger must fall within one second after now plus 3600 seconds.
        assertTrue(alarmes.peekNextScheduledAlarm()!!.triggerAtTime - agora - 3_600_000 in 0..1000)
        dispara()
        val aviso = avisos.allNotifications.single()
        assertEquals("volta", aviso.channelId)
        assertEquals("O Rei", aviso.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Volte ao reino", aviso.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // After the reminder is shown, the stored "quando" time is gone.
        assertFalse(prefs.contains("quando"))
    }

    @Test
    fun prazoCurtoOuTextoVazioNaoArmaNada() {
        AvisoVolta.agendar(ctx, 3600, "O Rei", "Volte")
        val armado = alarmes.peekNextScheduledAlarm()!!.triggerAtTime
        // 59 seconds is below the 60 accepted in the first test, and empty title or text are
        // refused too, so the earlier alarm stays as it was.
        AvisoVolta.agendar(ctx, 59, "Curto", "Volte")
        AvisoVolta.agendar(ctx, 600, "", "Volte")
        AvisoVolta.agendar(ctx, 600, "Sem texto", "")
        assertEquals(armado, alarmes.peekNextScheduledAlarm()!!.triggerAtTime)
        dispara()
        assertEquals(listOf("O Rei"), titulos())
    }

    @Test
    fun cancelarTiraOAlarmeEOHorario() {
        AvisoVolta.agendar(ctx, 3600, "O Rei", "Volte")
        assertTrue(prefs.contains("quando"))
        AvisoVolta.cancelar(ctx)
        assertNull(alarmes.peekNextScheduledAlarm())
        assertFalse(prefs.contains("quando"))
    }

    @Test
    fun naoMostraComOJogoNaFrenteNemComAvisosDesligados() {
        // Two rounds: one with the game marked in front, one with notifications turned off;
        // neither round may post anything.
        AvisoVolta.naFrente = true
        AvisoVolta.agendar(ctx, 3600, "O Rei", "Volte")
        dispara()
        AvisoVolta.naFrente = false
        avisos.setNotificationsEnabled(false)
        AvisoVolta.agendar(ctx, 3600, "O Rei", "Volte")
        dispara()
        assertTrue(avisos.allNotifications.isEmpty())
    }

    @Test
    fun receiverIgnoraLembreteSemTituloOuTexto() {
        val receiver = AvisoVoltaReceiver()
        // Each intent lacks either titulo or texto, so the receiver must post nothing.
        receiver.onReceive(ctx, Intent(ctx, AvisoVoltaReceiver::class.java).putExtra("titulo", "O Rei"))
        receiver.onReceive(ctx, Intent(ctx, AvisoVoltaReceiver::class.java).putExtra("texto", "Volte"))
        assertTrue(avisos.allNotifications.isEmpty())
    }

    @Test
    fun configurarRemotoArmaUmaBuscaNoIntervaloLimitado() {
        val agora = System.currentTimeMillis()
        AvisoVolta.configurarRemoto(ctx, url, 30, 1)
        // An interval of 30 is raised to 60 seconds.
        assertTrue(alarmes.peekNextScheduledAlarm()!!.triggerAtTime - agora - 60_000 in 0..1000)
        AvisoVolta.configurarRemoto(ctx, url, 100_000, 1)
        assertEquals(1, alarmes.scheduledAlarms.size)
        val armado = alarmes.peekNextScheduledAlarm()!!
        // 100000 is capped at one day, 86400 seconds.
        assertTrue(armado.triggerAtTime - agora - 86_400_000 in 0..1000)
        AvisoVolta.configurarRemoto(ctx, url, 100_000, 1)
        // Repeating the same settings keeps the armed alarm object rather than rearming.
        assertSame(armado, alarmes.peekNextScheduledAlarm())
        // A plain http URL turns the remote fetch off, clearing both the alarm and the stored URL.
        AvisoVolta.configurarRemoto(ctx, "http://localhost/recado.json", 100_000, 1)
        assertNull(alarmes.peekNextScheduledAlarm())
        assertFalse(prefs.contains("remoto_url"))
    }

    @Test
    fun recadoNovoApareceUmaVezEABuscaSeRearma() {
        AvisoVolta.configurarRemoto(ctx, url, 3600, 1)
        busca(recado("r1"))
        assertEquals(listOf("r1"), titulos())
        val texto = avisos.allNotifications.single().extras.getCharSequence(Notification.EXTRA_TEXT)
        assertEquals("Recado r1", texto.toString())
        // Clears the shade so the next check sees only notifications posted by the second fetch.
        ctx.getSystemService(NotificationManager::class.java)!!.cancelAll()
        busca(recado("r1"))
        // The same id is not shown twice.
        assertTrue(titulos().isEmpty())
        assertNotNull(alarmes.peekNextScheduledAlarm())
    }

    @Test
    fun respostaRuimNaoMostraNadaEABuscaSeRearma() {
        AvisoVolta.configurarRemoto(ctx, url, 3600, 1)
        // Cases: server error, truncated JSON, a valid object padded past 8192 characters, and an
        // object with no id.
        val ruins = listOf(
            MockResponse().setResponseCode(500).setBody(recado("erro")),
            MockResponse().setBody("""{"id":"quebrado","""),
            MockResponse().setBody(recado("longo") + " ".repeat(8192)),
            MockResponse().setBody("""{"titulo":"sem id","texto":"Recado","qualquer_hora":true}"""),
        )
        for (resposta in ruins) {
            busca(resposta)
            assertEquals(listOf<String>(), titulos())
            // Every failed fetch still rearms the next one.
            assertNotNull(alarmes.peekNextScheduledAlarm())
        }
    }

    @Test
    fun filtrosSeguramORecado() {
        TimeZone.setDefault(fusoNaHora(3))
        // The last argument is the level checked against level_min and level_max; here it is 5.
        AvisoVolta.configurarRemoto(ctx, url, 3600, 5)
        // Seconds, matching the de, ate and ultimo_jogo values written below.
        val agora = System.currentTimeMillis() / 1000
        busca(recado("nivel baixo", ""","qualquer_hora":true,"level_min":6"""))
        busca(recado("nivel alto", ""","qualquer_hora":true,"level_max":4"""))
        busca(recado("cedo", ""","qualquer_hora":true,"de":${agora + 600}"""))
        busca(recado("tarde", ""","qualquer_hora":true,"ate":${agora - 600}"""))
        busca(recado("jogou agora", ""","qualquer_hora":true,"parado_horas":1"""))
        // Without qualquer_hora, a message fetched at local 03:00 is held back.
        busca(recado("madrugada", ""))
        assertTrue(titulos().isEmpty())
        TimeZone.setDefault(fusoNaHora(12))
        // Last play one hour ago meets parado_horas 1.
        prefs.edit().putLong("ultimo_jogo", agora - 3600).commit()
        // Level 5 equals both bounds, so the bounds include it; the time window runs from ten
        // minutes ago to ten minutes ahead, and local noon passes the hour check.
        busca(recado("passa", ""","level_min":5,"level_max":5,"de":${agora - 600},"ate":${agora + 600},"parado_horas":1"""))
        assertEquals(listOf("passa"), titulos())
    }
}
