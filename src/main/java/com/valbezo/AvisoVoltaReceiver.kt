/*
 * Routes AvisoVolta's alarms: fetch ticks go to buscar on a background thread, and reminder alarms
 * go to mostrar.
 */
package com.valbezo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

// Recebe duas coisas com o mesmo BroadcastReceiver: o alarme do lembrete (extras
// titulo/texto) e o tique do aviso remoto (ação AVISO_BUSCA, sem extras).
// A lógica vive em AvisoVolta; aqui só roteia. goAsync mantém o broadcast vivo
// até a busca terminar.
class AvisoVoltaReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == AvisoVolta.ACAO_BUSCA) {
            // finish must run exactly once; the callback runs it whether the fetch succeeds or
            // fails.
            val pendente = goAsync()
            // applicationContext is used because the fetch thread outlives this call.
            AvisoVolta.buscar(context.applicationContext) {
                try {
                    pendente.finish()
                } catch (_: Exception) {}
            }
            return
        }
        // A reminder intent missing either extra is ignored.
        val titulo = intent.getStringExtra("titulo") ?: return
        val texto = intent.getStringExtra("texto") ?: return
        AvisoVolta.mostrar(context, titulo, texto)
    }
}
