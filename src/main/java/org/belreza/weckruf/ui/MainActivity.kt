/*
 * The launcher: lists the alarms and adds one at a time picked with the platform's time picker.
 */
package org.belreza.weckruf.ui

import android.app.Activity
import android.app.TimePickerDialog
import android.content.Intent
import android.os.Bundle
import android.text.format.DateFormat
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.time.LocalTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.belreza.weckruf.R
import unnamed.Alarm
import unnamed.ArrayUtils
import unnamed.ObservableState
import unnamed.OddOneOutTask
import unnamed.ResultUtils
import unnamed.RingBanCoroutine
import unnamed.TimeFormatter
import unnamed.UpdateRequest
import unnamed.block

class MainActivity : Activity() {
    private lateinit var alarms: ArrayAdapter<String>
    /**
     * Cancelled in onDestroy, so the collectors and any update download started here stop with the
     * activity.
     */
    private val scope = MainScope()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        alarms = ArrayAdapter(this, android.R.layout.simple_list_item_1)
        requireViewById<ListView>(R.id.alarms).adapter = alarms
        requireViewById<Button>(R.id.add_alarm).setOnClickListener {
            // The picker opens at the current time of day.
            val now = LocalTime.now()
            TimePickerDialog(this, { _, hour, minute ->
                val app = ResultUtils.forContext(this)
                // newId is one more than the highest stored id (ids 1 and 3 give 4). saveAlarm
                // stores the alarm and reschedules all of them. The new alarm has no days, so it
                // is a one-shot alarm.
                app.saveAlarm(Alarm(app.alarms().newId(), hour, minute))
                // The list is redrawn here because closing the dialog does not pass through
                // onResume.
                showAlarms()
            }, now.hour, now.minute, DateFormat.is24HourFormat(this)).show()
        }
        // The sound store's count; a refresh (RingBanCoroutine kind 12 clears the flag once done).
        val app = ResultUtils.forContext(this)
        val refresh = requireViewById<Button>(R.id.refresh_sounds)
        // The refresh button stays disabled while this is true.
        val refreshing = ObservableState(false)
        scope.launch { app.sounds.state.flow.collect { requireViewById<TextView>(R.id.sound_count).text = getString(R.string.sound_count, it) } }
        scope.launch { refreshing.flow.collect { refresh.isEnabled = it == false } }
        refresh.setOnClickListener {
            // The flag is set before launching, so the collector disables the button until the
            // refresh clears the flag again.
            refreshing.setValue(true)
            ArrayUtils.launch(scope, null, null, RingBanCoroutine(app.sounds, refreshing, null, 12), 3)
        }
        // The update: downloaded by OddOneOutTask kind 6, then handed to the system's installer.
        requireViewById<Button>(R.id.update).setOnClickListener {
            scope.launch {
                runCatching {
                    // The result is cast to File. A failed download or a wrong result type lands
                    // in onFailure as a toast showing the exception.
                    withContext(Dispatchers.IO, OddOneOutTask(UpdateRequest(this@MainActivity, app.sounds), null, 6).block()) as File
                }.onSuccess {
                    // The installer reads the fixed file behind UpdateProvider.URI, not the
                    // returned File. The read grant lets it open that URI.
                    startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(UpdateProvider.URI, UpdateProvider.TYPE).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
                }.onFailure { Toast.makeText(this@MainActivity, it.toString(), Toast.LENGTH_LONG).show() }
            }
        }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // The rows are rebuilt on each resume, so alarms saved or skipped elsewhere show up.
        showAlarms()
    }

    private fun showAlarms() {
        alarms.clear()
        // Rows follow the store's id order. Each row joins the time, the label and the off marker,
        // leaving out empty parts. A disabled 07:05 alarm labelled "Gym" reads "07:05 Gym"
        // followed by the off text.
        alarms.addAll(ResultUtils.forContext(this).alarms().all().map {
            val time = TimeFormatter.format(this, LocalTime.of(it.hour, it.minute))
            listOf(time, it.label, if (it.enabled) "" else getString(R.string.alarm_off)).filter(String::isNotEmpty).joinToString(" ")
        })
    }
}
