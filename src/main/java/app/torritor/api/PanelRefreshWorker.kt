/*
 * Refreshes cached panel data in the background through WorkManager: it fetches the panel content,
 * trip state and notes endpoints one after another and saves them together to PanelCache. The
 * panel response decides the outcome: no session finishes quietly, and a transport failure or an
 * unusable panel body asks for a retry. A bad trip or notes response does not fail the run; it
 * only passes null for that part. schedule clears the signed-out flag, makes sure the periodic job
 * exists and starts an immediate run, and both kinds of run need a connected network.
 */
package app.torritor.api

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker.Result
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import app.webhook.PanelCache
import app.webhook.WebhookRequests
import java.util.concurrent.TimeUnit

/**
 * 30-minute periodic background refresh of the panel, trip state and notes endpoints.
 *
 * The fetched content is persisted through [PanelCache.saveContent].
 */
class PanelRefreshWorker(
    context: Context,
    params: WorkerParameters,
) : Worker(context, params) {

    /**
     * The logic lives in the companion so it can run with just a Context.
     */
    override fun doWork(): Result = PanelRefreshWorker.doWork(applicationContext)

    companion object {

        internal fun buildConstraints(): Constraints {
            return Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
        }

        internal fun doWork(context: Context): Result {
            // runBlocking holds the worker thread until each request completes, which suits Worker
            // because doWork is already called off the main thread.
            val panelResp = runBlocking {
                BackendApi.sendAuthenticated(context, "/webhook/app-widget/content")
            }
            return when (BackendApi.outcomeOf(panelResp)) {
                // Returning success with no session stops WorkManager from retrying this run.
                ResponseOutcomes.Outcome.NO_SESSION -> Result.success()

                ResponseOutcomes.Outcome.TRANSPORT -> Result.retry()

                ResponseOutcomes.Outcome.OK -> {
                    // Even on an OK outcome, a null response, a non-success status or a body that
                    // is not a JSON object without an "error" key leads to a retry, and nothing is
                    // saved.
                    if (panelResp == null || !panelResp.isSuccess ||
                        !isValidJsonObject(panelResp.body)
                    ) {
                        Result.retry()
                    } else {
                        val tripResp = runBlocking {
                            BackendApi.sendAuthenticated(context, "/webhook/trip/state")
                        }
                        // The trip body is kept only when parseJsonEnvelope accepts it; otherwise
                        // null is passed on for the trip part.
                        val tripJson = if (tripResp != null && tripResp.isSuccess &&
                            WebhookRequests.parseJsonEnvelope(tripResp.body) != null
                        ) {
                            tripResp.body
                        } else {
                            null
                        }

                        val notesResp = runBlocking {
                            BackendApi.sendAuthenticated(context, "/webhook/notes")
                        }
                        // Notes must parse as a JSON array; an object body such as {"items":[]} is
                        // replaced by null.
                        val notesJson = if (notesResp != null && notesResp.isSuccess &&
                            isValidJsonArray(notesResp.body)
                        ) {
                            notesResp.body
                        } else {
                            null
                        }

                        PanelCache.INSTANCE.saveContent(context, panelResp.body, tripJson, notesJson)
                        Result.success()
                    }
                }
            }
        }

        // For example, {"error":"x"} gives false, {"a":1} gives true, and a top-level array or
        // malformed text throws and gives false.
        private fun isValidJsonObject(json: String): Boolean {
            return try {
                val obj = JSONObject(json)
                !obj.has("error")
            } catch (e: Throwable) {
                false
            }
        }

        private fun isValidJsonArray(json: String): Boolean {
            return try {
                JSONArray(json)
                true
            } catch (e: Throwable) {
                false
            }
        }

        fun schedule(context: Context) {
            // The signed-out flag is cleared before any work is queued.
            PanelCache.INSTANCE.setSignedOut(context, false)
            schedulePeriodic(context)

            val now = OneTimeWorkRequestBuilder<PanelRefreshWorker>()
                .setConstraints(buildConstraints())
                .build()
            // REPLACE cancels any pending or running run with this name, so repeated calls leave
            // only the newest immediate refresh.
            WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
                "veldetra-panel-refresh-now",
                ExistingWorkPolicy.REPLACE,
                now,
            )
        }

        // KEEP leaves an existing periodic schedule untouched, so calling this again does not
        // restart the 30-minute timer.
        fun schedulePeriodic(context: Context) {
            val request = PeriodicWorkRequestBuilder<PanelRefreshWorker>(30, TimeUnit.MINUTES)
                .setConstraints(buildConstraints())
                .build()
            WorkManager.getInstance(context.applicationContext)
                .enqueueUniquePeriodicWork(
                    "veldetra-panel-refresh",
                    ExistingPeriodicWorkPolicy.KEEP,
                    request,
                )
        }
    }
}
