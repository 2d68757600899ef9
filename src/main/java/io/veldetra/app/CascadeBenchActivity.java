/*
 * Hosts a developer test screen that reads an action extra from the launching intent, starts that
 * task on a new background thread and shows its progress. Most tasks open the store through
 * SqliteDatabase.open and run SchemaMigrator.migrate first, then read or change tables such as
 * node, raw_item, provenance and meta. Other tasks load the reasoner.gguf model through
 * LlamaTextGenerator or a LiteRT model through LiteRtReasoner, then time ClaimAnalyzer calls on
 * fixed or file-supplied text. Task output goes through log(), which adds each line to one shared
 * buffer, forwards it to CascadeLog and repaints the TextView on the UI thread. Tasks that reach
 * flushReport write that buffer to bench-<name>.txt in external files and then close the screen.
 */
package io.veldetra.app;

import app.agenda.text.DaySchedule;
import app.agenda.text.PhraseUtils;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import app.torritor.api.BackendApi;

import app.backup.ConversationCapture;
import app.backup.ConversationUtils;
import app.backup.MorningRead;

import app.changelog.Assertions;
import app.changelog.ReceiptWindow;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.file.Files;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import app.memory.Budget;
import app.memory.CascadeLog;
import app.memory.ClaimAnalyzer;
import app.memory.Classifier;
import app.memory.Cascade;
import app.memory.LiteRtGenerator;
import app.memory.LiteRtReasoner;
import app.memory.LlamaEmbedder;
import app.memory.LlamaTextGenerator;
import app.memory.MemoryContext;
import app.memory.PiiDetector;
import app.memory.ProfileKeywords;
import app.memory.ProfilePrompt;
import app.memory.Reviser;
import app.memory.TopicDetector;

import app.memory2.Database;
import app.memory2.NodeStore;
import app.memory2.PersonDao;
import app.memory2.ProvenanceDao;
import app.memory2.SchemaMigrator;
import app.memory2.SituationTable;
import app.memory2.SqliteDatabase;
import app.memory2.SuppressionTable;

import org.json.JSONArray;
import org.json.JSONObject;

import app.webhook.WebhookRequests;

/**
 * Экспериментальный стенд. Действие выбирается extra {@code action}; без него — бенч модели
 * на русских фразах с замером длительности. Отчёт пишется в bench-*.txt во внешних файлах приложения.
 *
 * Аргументы бенча:
 *  model  — имя файла в files/ (по умолчанию reasoner.gguf)
 *  engine — jni | litert (по умолчанию jni)
 *  ctx    — n_ctx (по умолчанию 2048)
 */
public final class CascadeBenchActivity extends Activity {

  /**
   * Fixed Russian inputs for the default bench, which calls extractFacts on each one. runGateBench
   * also cycles through them to build its 800-character fragment, so changing them changes both
   * tasks.
   */
  public static final String[] sentences = new String[] {
      "Записал, что сын Тимофей, 15 лет, у него аутизм; ходит к арт-терапевту дважды в неделю.",
      "Сегодня закончил ревизию косметики, надо заказать SPF и сдать витамин D утром натощак.",
      "Я по образованию психолог, веду занятия живописью и публикую статьи про арт-терапию.",
      "Планирую поездку в Сочи в сентябре: отдохнуть у моря и поработать удалённо.",
      "Просыпаюсь с раздражением, долго не могу уснуть; работу заканчиваю не раньше восьми вечера."
  };

  /**
   * Set in onCreate before any worker thread starts, so the refreshes that log() posts always find
   * a view.
   */
  public TextView output;
  /**
   * Holds every line passed to log() since the activity was created. It is never cleared, so each
   * report contains the whole run. Worker threads append to it, and refreshOutput and flushReport
   * read it in full.
   */
  public final StringBuilder log = new StringBuilder();

  /**
   * Builds a scrolling dark TextView and then matches the action extra against a chain of names.
   * Each branch that matches returns, so exactly one task runs. With no action, or an unknown one,
   * control falls through to the model bench at the end. Every threaded branch calls
   * CascadeLog.start(getFilesDir()) before it starts the thread, so the task's "[bench]" lines go
   * to that log from the first one.
   */
  @Override
  public void onCreate(Bundle saved) {
    super.onCreate(saved);
    // The TextView is wrapped in a ScrollView because a long log would otherwise be cut off at the
    // screen edge.
    ScrollView scroll = new ScrollView(this);
    output = new TextView(this);
    output.setTextColor(0xFFFFFFFF);
    output.setBackgroundColor(0xFF10101A);
    output.setPadding(24, 48, 24, 24);
    output.setTextSize(12);
    scroll.addView(output);
    setContentView(scroll);

    // Every task that touches the database or a model runs on a new Thread, because model loading,
    // inference and SQL all block. The main thread only reads the extras and returns.
    if ("installmodel".equals(getIntent().getStringExtra("action"))) {
      CascadeLog.start(getFilesDir());
      final String src = getIntent().getStringExtra("src");
      // When no dst is given the copy is named reasoner.gguf, which is the file name the other
      // model tasks open from files/.
      final String dst = getIntent().getStringExtra("dst") != null ? getIntent().getStringExtra("dst") : "reasoner.gguf";
      new Thread(() -> installModelAsync(src, dst)).start();
      return;
    }

    if ("state".equals(getIntent().getStringExtra("action"))) {
      CascadeLog.start(getFilesDir());
      new Thread(this::dumpState).start();
      return;
    }

    if ("dumpnodes".equals(getIntent().getStringExtra("action"))) {
      CascadeLog.start(getFilesDir());
      // n caps how many of the newest live nodes are listed, and defaults to 15.
      final int n = getIntent().getIntExtra("n", 15);
      new Thread(() -> dumpNodesAsync(n)).start();
      return;
    }

    if ("appearedsince".equals(getIntent().getStringExtra("action"))) {
      CascadeLog.start(getFilesDir());
      // since has no default. It is read as a string extra and parsed as a millisecond value,
      // which is then compared with change_log.at.
      final long since = Long.parseLong(getIntent().getStringExtra("since"));
      new Thread(() -> dumpAppearedSinceAsync(since)).start();
      return;
    }

    if ("rawstats".equals(getIntent().getStringExtra("action"))) {
      CascadeLog.start(getFilesDir());
      new Thread(this::dumpRawStats).start();
      return;
    }

    if ("dumpraw".equals(getIntent().getStringExtra("action"))) {
      CascadeLog.start(getFilesDir());
      final long from = getIntent().getLongExtra("from", 0);
      // The range is inclusive and defaults to 30 ids past from. For example, from=100 with no to
      // lists raw ids 100 through 130.
      final long to = getIntent().getLongExtra("to", from + 30);
      new Thread(() -> dumpRawAsync(from, to)).start();
      return;
    }

    if ("nodesrc".equals(getIntent().getStringExtra("action"))) {
      CascadeLog.start(getFilesDir());
      new Thread(this::dumpNodesBySource).start();
      return;
    }

    if ("restoreconv".equals(getIntent().getStringExtra("action"))) {
      CascadeLog.start(getFilesDir());
      new Thread(this::restoreConversation).start();
      return;
    }

    if ("gatequality".equals(getIntent().getStringExtra("action"))) {
      CascadeLog.start(getFilesDir());
      new Thread(this::runGateQuality).start();
      return;
    }

    if ("gatebench".equals(getIntent().getStringExtra("action"))) {
      CascadeLog.start(getFilesDir());
      new Thread(this::runGateBench).start();
      return;
    }

    if ("extracttest".equals(getIntent().getStringExtra("action"))) {
      CascadeLog.start(getFilesDir());
      new Thread(this::runExtractTest).start();
      return;
    }

    if ("injectturns".equals(getIntent().getStringExtra("action"))) {
      CascadeLog.start(getFilesDir());
      // Glue is turned on only by the exact string "1". Any other value, or no value, keeps one
      // raw item per line.
      final boolean glue = "1".equals(getIntent().getStringExtra("glue"));
      new Thread(() -> injectTurnsAsync(glue)).start();
      return;
    }

    if ("convpull".equals(getIntent().getStringExtra("action"))) {
      CascadeLog.start(getFilesDir());
      new Thread(this::pullConversations).start();
      return;
    }

    if ("blindnow".equals(getIntent().getStringExtra("action"))) {
      CascadeLog.start(getFilesDir());
      final int n = getIntent().getIntExtra("n", 5);
      new Thread(() -> runBlindNowAsync(n)).start();
      return;
    }

    if ("dirtyfrom".equals(getIntent().getStringExtra("action"))) {
      CascadeLog.start(getFilesDir());
      // -1 marks an extra as not given. runDirtyFromAsync looks up raw from node's provenance only
      // when raw is below zero and node is above zero.
      final long raw = getIntent().getLongExtra("raw", -1);
      final long node = getIntent().getLongExtra("node", -1);
      new Thread(() -> runDirtyFromAsync(raw, node)).start();
      return;
    }

    if ("verifyduel".equals(getIntent().getStringExtra("action"))) {
      CascadeLog.start(getFilesDir());
      // With no raw extra the id is -1, so the body lookup in runVerifyDuel finds no row.
      final long raw = getIntent().getLongExtra("raw", -1);
      new Thread(() -> runVerifyDuel(raw)).start();
      return;
    }

    if ("gatetest".equals(getIntent().getStringExtra("action"))) {
      CascadeLog.start(getFilesDir());
      new Thread(this::runGateTest).start();
      return;
    }

    if ("lifenow".equals(getIntent().getStringExtra("action"))) {
      CascadeLog.start(getFilesDir());
      final long raw = getIntent().getLongExtra("raw", -1);
      new Thread(() -> runLifeNowAsync(raw)).start();
      return;
    }

    if ("morningnow".equals(getIntent().getStringExtra("action"))) {
      CascadeLog.start(getFilesDir());
      final String engine = getIntent().getStringExtra("engine");
      final int words = getIntent().getIntExtra("words", 25);
      final String style = getIntent().getStringExtra("style");
      // Any engine value other than "llama", including none, selects the LiteRT path. Words
      // defaults to 25 and style defaults to "B".
      new Thread(() -> runMorningNowAsync("llama".equals(engine), words, style == null ? "B" : style)).start();
      return;
    }

    if ("amend".equals(getIntent().getStringExtra("action"))) {
      CascadeLog.start(getFilesDir());
      final long node = getIntent().getLongExtra("node", -1);
      final String text = getIntent().getStringExtra("text");
      final String textFile = getIntent().getStringExtra("textfile");
      // textfile wins over text when both are given. readTextFile returns null when the file
      // cannot be read, so content can reach amendNode as null.
      new Thread(() -> amendNode(node, textFile != null ? readTextFile(textFile) : text)).start();
      return;
    }

    if ("envelope".equals(getIntent().getStringExtra("action"))) {
      CascadeLog.start(getFilesDir());
      final String agenda = getIntent().getStringExtra("agenda");
      // A missing agenda becomes an empty string before it is passed to
      // ProfilePrompt.buildProfile.
      new Thread(() -> runEnvelope(agenda == null ? "" : agenda)).start();
      return;
    }

    if ("kindnow".equals(getIntent().getStringExtra("action"))) {
      CascadeLog.start(getFilesDir());
      final int n = getIntent().getIntExtra("n", 10);
      new Thread(() -> runKindNowAsync(n)).start();
      return;
    }

    if ("clearperson".equals(getIntent().getStringExtra("action"))) {
      CascadeLog.start(getFilesDir());
      final long node = getIntent().getLongExtra("node", -1);
      final String field = getIntent().getStringExtra("field");
      // field defaults to "both". Any value other than "status", "attitude" or "both" clears
      // nothing, and the task only logs the current record.
      new Thread(() -> clearPersonAsync(node, field == null ? "both" : field)).start();
      return;
    }

    if ("rejectnode".equals(getIntent().getStringExtra("action"))) {
      CascadeLog.start(getFilesDir());
      // Либо node (один id), либо content (все живые узлы с этим текстом).
      final String contentArg = getIntent().getStringExtra("content");
      final long nodeArg = getIntent().getLongExtra("node", -1);
      new Thread(() -> {
        // A positive node id takes priority. The content path runs only when node is missing or
        // not positive.
        if (nodeArg > 0) {
          rejectNodeById(nodeArg);
          return;
        }
        rejectNodesByContent(contentArg);
      }).start();
      return;
    }

    if ("delnodes".equals(getIntent().getStringExtra("action"))) {
      CascadeLog.start(getFilesDir());
      final String idsArg = getIntent().getStringExtra("ids");
      new Thread(() -> deleteNodesAsync(idsArg)).start();
      return;
    }

    if ("subjecttest".equals(getIntent().getStringExtra("action"))) {
      CascadeLog.start(getFilesDir());
      new Thread(this::runSubjectTest).start();
      return;
    }

    if ("delraw".equals(getIntent().getStringExtra("action"))) {
      CascadeLog.start(getFilesDir());
      final String idsArg = getIntent().getStringExtra("ids");
      new Thread(() -> deleteRaw(idsArg)).start();
      return;
    }

    if ("setwatermark".equals(getIntent().getStringExtra("action"))) {
      CascadeLog.start(getFilesDir());
      final long wm = getIntent().getLongExtra("wm", -1);
      new Thread(() -> setWatermarkAsync(wm)).start();
      return;
    }

    if ("cycle".equals(getIntent().getStringExtra("action"))) {
      CascadeLog.start(getFilesDir());
      // Unlike the other actions, this one starts no thread. It hands the work to
      // CascadeWorker.enqueueNow with the application context and never calls flushReport, so the
      // screen stays open with its one-line message.
      CascadeLog.log("[bench] === TRIGGER full cascade cycle (manual) ===");
      CascadeWorker.enqueueNow(getApplicationContext());
      output.setText("Запущен полный цикл каскада (CascadeWorker). Тайминги → cascade_timing.log");
      return;
    }

    // Default path: the bench takes the model name, n_ctx and engine from extras, with defaults of
    // reasoner.gguf, 2048 and "jni".
    final String modelName = getIntent().getStringExtra("model") != null
        ? getIntent().getStringExtra("model") : "reasoner.gguf";
    final int nCtx = getIntent().getIntExtra("ctx", 2048);
    final String engine = getIntent().getStringExtra("engine") != null
        ? getIntent().getStringExtra("engine") : "jni";

    output.setText("Бенч: " + engine + "/" + modelName + " (ctx=" + nCtx + ")…\n");
    // The first line is shown immediately. The first log() call later replaces the whole text with
    // the buffer's contents.
    new Thread(() -> runBenchAsync(engine, modelName, nCtx)).start();
  }

  /**
   * Finds the model, opens it with the chosen engine, then times extractFacts on each fixed
   * sentence and classify on each extracted fact. It ends with averages and always reaches
   * flushReport, even when the file is missing or the engine fails to open.
   */
  public final void runBenchAsync(String engine, String modelName, int nCtx) {
    CascadeLog.start(getFilesDir());
    File model = new File(getFilesDir(), modelName);
    // files/ is tried first and external files second. If neither has the model, the "no file"
    // message shows the external path.
    if (!model.exists()) model = new File(getExternalFilesDir(null), modelName);
    log("=== BENCH engine=" + engine + " " + modelName + " ctx=" + nCtx + " ===");
    if (!model.exists()) {
      log("НЕТ ФАЙЛА: " + model.getAbsolutePath());
      flushReport(modelName);
      return;
    }
    // Integer division shows whole megabytes, so a 1.5 MB file is logged as 1.
    log("файл " + (model.length() / 1024 / 1024) + " МБ");

    // Half the cores, but never fewer than two. For example, 8 cores give 4 threads and 2 cores
    // give max(2, 1) = 2.
    int threads = Math.max(2, Runtime.getRuntime().availableProcessors() / 2);
    log("threads=" + threads);

    long tLoad = System.nanoTime();
    ClaimAnalyzer analyzer;
    if ("litert".equals(engine)) {
      File cache = new File(getCacheDir(), "litert");
      cache.mkdirs();
      // The LiteRT path uses neither threads nor nCtx. It only needs the model path and a cache
      // directory under cache/litert, which is created first.
      analyzer = LiteRtReasoner.openReasoner(model.getAbsolutePath(), cache.getAbsolutePath());
    } else {
      analyzer = LlamaTextGenerator.create(model.getAbsolutePath(), threads, nCtx);
    }
    // loadMs covers only opening the engine, measured with nanoTime and truncated to whole
    // milliseconds.
    long loadMs = (System.nanoTime() - tLoad) / 1_000_000;
    if (analyzer == null) {
      log("open() = null (движок недоступен / модель не загрузилась)");
      flushReport(modelName);
      return;
    }
    log("load = " + loadMs + " ms");

    // Прогон по фразам: extract, затем classify каждого извлечённого факта.
    long extractSum = 0, classifySum = 0;
    // Extract and classify times are summed and counted separately, because each sentence can
    // yield any number of facts to classify.
    int extractN = 0, classifyN = 0;
    int factCount = 0;
    try {
      for (int i = 0; i < sentences.length; i++) {
        String s = sentences[i];
        log("");
        log("[" + (i + 1) + "] " + s);

        long t0 = System.nanoTime();
        List<String> facts = analyzer.extractFacts(s);
        long ms = (System.nanoTime() - t0) / 1_000_000;
        extractSum += ms; extractN++;
        // A null fact list counts as zero facts, but the sentence still adds to extractN. Such a
        // sentence therefore lowers the facts-per-text average.
        factCount += facts == null ? 0 : facts.size();
        log("  extract " + ms + " ms → " + (facts == null ? 0 : facts.size()) + " фактов");
        if (facts != null) {
          for (String f : facts) {
            log("    • " + f);
            long tClassify = System.nanoTime();
            String label = classifyText(analyzer, f);
            long cms = (System.nanoTime() - tClassify) / 1_000_000;
            classifySum += cms; classifyN++;
            log("      classify " + cms + " ms → " + label);
          }
        }
      }
      log("");
      log("=== ИТОГ " + modelName + " ===");
      log("load " + loadMs + " ms");
      // Averages use integer division, so three extract runs totalling 1000 ms show 333 ms. Facts
      // per text is a double formatted to one decimal, so 7 facts from 5 sentences show 1.4.
      log("extract avg " + (extractN > 0 ? extractSum / extractN : 0) + " ms, всего фактов " + factCount
          + " (" + String.format("%.1f", extractN > 0 ? (double) factCount / extractN : 0) + "/текст)");
      log("classify avg " + (classifyN > 0 ? classifySum / classifyN : 0) + " ms (n=" + classifyN + ")");
    } catch (Throwable t) {
      log("EXCEPTION: " + t);
    } finally {
      try {
        // The engine is closed only if it implements AutoCloseable, and a failure while closing is
        // swallowed so that flushReport still runs.
        if (analyzer instanceof AutoCloseable) ((AutoCloseable) analyzer).close();
      } catch (Exception ignored) {}
    }

    flushReport(modelName);
  }

  /**
   * Turns a classification into a label for the log. It returns the string "null" when there is no
   * label and "err" when classify throws, so one bad fact never stops the loop in runBenchAsync.
   */
  public final String classifyText(ClaimAnalyzer analyzer, String text) {
    try {
      Classifier.SecrecyLabel secrecy = analyzer.classify(text);
      return secrecy == null || secrecy.label == null ? "null" : secrecy.label;
    } catch (Throwable t) {
      return "err";
    }
  }

  /** Копирует модель из внешних файлов приложения в files/. */
  public final void installModelAsync(String src, String dst) {
    // Copies src, relative to external files, over dst, relative to files/. FileOutputStream
    // truncates any file that already exists. Unlike most tasks, this one never calls flushReport,
    // so the screen stays open showing the log.
    try {
      if (src == null || src.isEmpty()) { log("installmodel: нет src"); return; }
      File from = new File(getExternalFilesDir(null), src);
      File to = new File(getFilesDir(), dst);
      if (!from.exists()) { log("installmodel: нет " + from.getAbsolutePath()); return; }
      // Size is shown in whole mebibytes: the length is divided by 1048576 and the remainder is
      // dropped.
      log("installmodel: " + src + " (" + from.length() / 1048576L + " МБ) → files/" + dst);
      try (FileInputStream in = new FileInputStream(from);
           FileOutputStream out = new FileOutputStream(to)) {
        // A 1 MiB buffer is copied each pass. read returns -1 at end of file, and total adds up
        // the bytes actually written for the final log line.
        byte[] buf = new byte[1048576];
        long total = 0;
        int read;
        while ((read = in.read(buf)) != -1) {
          out.write(buf, 0, read);
          total += read;
        }
        out.flush();
        log("installmodel: OK " + total / 1048576L + " МБ");
      }
      // output may only be touched on the UI thread, so the append is posted there.
      runOnUiThread(() -> output.append("\nУстановлено."));
    } catch (Exception e) {
      log("installmodel: FAIL " + e);
    }
  }

  /** Снимает поля status и/или attitude у человека; field: "status" | "attitude" | "both". */
  public final void clearPersonAsync(long node, String field) {
    // Guards against a missing node, then migrates and ensures the person schema before any update
    // touches person or person_asked. Each field that is cleared loses both its value and its
    // timestamp column, and its person_asked row is deleted.
    if (node < 0) { log("clearperson: не задан node"); flushReport("clearperson"); return; }
    Database db = null;
    try {
      db = SqliteDatabase.open(getApplicationContext());
      SchemaMigrator.migrate(db);
      PersonDao.ensureSchema(db);
      // "both" sets both flags. An unknown field leaves both false, so no SQL runs and only the
      // reread record is logged.
      boolean clearStatus = "status".equals(field) || "both".equals(field);
      boolean clearAttitude = "attitude".equals(field) || "both".equals(field);
      if (clearStatus) {
        db.executeUpdate("UPDATE person SET status = NULL, status_at = NULL WHERE node_id = ?", node);
        db.executeUpdate("DELETE FROM person_asked WHERE node_id = ? AND field = 'status'", node);
      }
      if (clearAttitude) {
        db.executeUpdate("UPDATE person SET attitude = NULL, attitude_at = NULL WHERE node_id = ?", node);
        db.executeUpdate("DELETE FROM person_asked WHERE node_id = ? AND field = 'attitude'", node);
      }
      // The person is read again after the updates so the log shows what was stored. The record is
      // null if no person row exists for the node.
      PersonDao.PersonRecord p = PersonDao.findPerson(db, node);
      log("clearperson узел " + node + " поле=" + field
          + " → роль=" + (p == null ? "?" : p.role)
          + " статус=" + (p == null ? "?" : p.status)
          + " отношение=" + (p != null ? p.attitude : "?"));
    } catch (Throwable t) {
      log("clearperson FAIL " + t);
    } finally { closeQuietly(db); }
    flushReport("clearperson");
  }

  public final void rejectNodeById(long node) {
    // Loads the node first to log its old state, closes it through Assertions.weaken at the
    // current time, then rereads it to show validTo. Finally it checks whether the old content is
    // now listed in SuppressionTable. The inner finally closes the database even on the early
    // return, and the outer catch also covers failures in opening it.
    try {
      Database db = SqliteDatabase.open(getApplicationContext());
      try {
        SchemaMigrator.migrate(db);
        NodeStore.NodeRecord before = NodeStore.findById(db, node);
        if (before == null) {
          log("узла " + node + " нет");
          flushReport("rejectnode");
          return;
        }
        log("=== REJECTNODE " + node + " ===");
        log("было: [" + before.type + "/" + before.origin + "] " + before.content);
        // weaken returns whether the node was closed. The reread that follows shows the valid_to
        // it left, or "?" if the node is gone.
        boolean closed = Assertions.weaken(db, node, System.currentTimeMillis());
        NodeStore.NodeRecord after = NodeStore.findById(db, node);
        log("закрыт=" + closed + " valid_to=" + (after == null ? "?" : after.validTo));
        log("подавлено=" + SuppressionTable.isSuppressed(db, before.content));
      } finally {
        db.close();
      }
    } catch (Throwable t) {
      log("rejectNode FAIL " + t);
    }
    flushReport("rejectnode");
  }

  /** Закрывает все живые узлы с точно таким текстом. */
  public final void rejectNodesByContent(String content) {
    // Blank or whitespace-only content is refused before the database is opened. Matching is exact
    // string equality on node.content among live rows, those with valid_to IS NULL.
    if (content == null || content.trim().isEmpty()) {
      log("rejectnode: не задан content");
      flushReport("rejectnode");
      return;
    }
    Database db = SqliteDatabase.open(getApplicationContext());
    try {
      SchemaMigrator.migrate(db);
      // All matching ids are gathered from the cursor first, so the list is complete before any
      // node is weakened.
      List<Long> toClose = new ArrayList<>();
      try (Database.RowCursor c = db.query(
          "SELECT id AS v FROM node WHERE content = ? AND valid_to IS NULL", content)) {
        while (c.next()) toClose.add(c.getLong("v"));
      }
      if (toClose.isEmpty()) { log("rejectnode: живого узла с таким текстом нет"); return; }
      // More than one live node can carry the same text. All of them are closed, and the count is
      // logged first as a warning.
      if (toClose.size() > 1) {
        log("rejectnode: \u26a0\ufe0f совпало " + toClose.size() + " узлов — закрываю все");
      }
      for (long id : toClose) {
        // Each node gets its own currentTimeMillis, so closing several can leave slightly
        // different timestamps.
        boolean closed = Assertions.weaken(db, id, System.currentTimeMillis());
        log("  узел " + id + (closed ? " ЗАКРЫТ (отказ записан долговечно)" : " закрыть не удалось"));
      }
      log("  текст: «" + content + "»");
    } catch (Throwable t) {
      log("rejectnode FAIL " + t);
    } finally { closeQuietly(db); }
    flushReport("rejectnode");
  }

  /**
   * Проверка единства субъекта: subject_test.txt во внешних файлах, первая строка — фрагмент,
   * каждая следующая — факт, проверяемый против фрагмента моделью Qwen.
   */
  public final void runSubjectTest() {
    // Reads subject_test.txt as UTF-8 and keeps trimmed non-empty lines. Line one becomes the
    // fragment and each later line a fact. Fewer than two lines, a missing file or a model that
    // fails to open each end with the report.
    try {
      File inFile = new File(getExternalFilesDir(null), "subject_test.txt");
      if (!inFile.exists()) { log("НЕТ subject_test.txt"); flushReport("subjecttest"); return; }
      List<String> rows = new ArrayList<>();
      try (BufferedReader r = new BufferedReader(new InputStreamReader(
          new FileInputStream(inFile), "UTF-8"))) {
        String ln;
        while ((ln = r.readLine()) != null) { if (!ln.trim().isEmpty()) rows.add(ln.trim()); }
      }
      if (rows.size() < 2) { log("нужно ≥2 строки (фрагмент + ≥1 факт)"); flushReport("subjecttest"); return; }
      final String fragment = rows.get(0);
      // isAboutSpeaker takes a list of fragments, so the one fragment is wrapped in an immutable
      // one-element list.
      final List<String> fragList = Collections.singletonList(fragment);

      File model = new File(getFilesDir(), "reasoner.gguf");
      int threads = Math.max(2, Runtime.getRuntime().availableProcessors() / 2);
      log("=== SUBJECTTEST (Qwen-4B), фактов: " + (rows.size() - 1) + " ===");
      // Only the first 80 characters of the fragment are logged, with an ellipsis appended when it
      // is longer.
      log("ФРАГМЕНТ: " + (fragment.length() > 80 ? fragment.substring(0, 80) + "…" : fragment));
      // The reasoner.gguf model is opened with a 4096-token context here, whatever the bench's ctx
      // extra says.
      ClaimAnalyzer analyzer = LlamaTextGenerator.create(model.getAbsolutePath(), threads, 4096);
      if (analyzer == null) { log("reasoner=null"); flushReport("subjecttest"); return; }
      try {
        for (int i = 1; i < rows.size(); i++) {
          String fact = rows.get(i);
          long t0 = System.nanoTime();
          // isAboutSpeaker() of the fact against the fragment serves as the same-author verdict.
          boolean sameSubject = analyzer.isAboutSpeaker(fact, fragList);
          long ms = (System.nanoTime() - t0) / 1_000_000;
          log((sameSubject ? "  ✓author " : "  ✗OTHER  ") + "(" + ms + "ms) " + fact);
        }
      } finally {
        try { if (analyzer instanceof AutoCloseable) ((AutoCloseable) analyzer).close(); } catch (Exception ignored) {}
      }
    } catch (Throwable t) { log("subjectTest FAIL " + t); }
    flushReport("subjecttest");
  }

  /**
   * Удалить узлы графа по списку id ("178,181,184") вместе со связанными строками
   * embedding, edge, change_log, provenance и intent_scalars — в одной транзакции.
   */
  public final void deleteNodesAsync(String idsArg) {
    // Parses a comma-separated id list, skips and logs any piece that is not a number, then
    // deletes the nodes and every dependent row inside one transaction. It logs per-table counts
    // and the live node count before and after.
    if (idsArg == null || idsArg.trim().isEmpty()) { log("delnodes: нет ids"); flushReport("delnodes"); return; }
    List<Long> nodeIds = new ArrayList<>();
    for (String s : idsArg.split(",")) {
      s = s.trim();
      if (s.isEmpty()) continue;
      // Example: "178, x,181," becomes [178, 181]. The empty piece is dropped silently and 'x' is
      // logged as skipped.
      try { nodeIds.add(Long.parseLong(s)); } catch (NumberFormatException e) { log("delnodes: пропуск '" + s + "'"); }
    }
    if (nodeIds.isEmpty()) { log("delnodes: нет валидных id"); flushReport("delnodes"); return; }

    // id проверены parseLong → в IN безопасно подставлять конкатенированно.
    StringBuilder inc = new StringBuilder();
    // The ids are joined with commas and no spaces into the text of an IN list. The same string is
    // reused in every DELETE.
    for (int i = 0; i < nodeIds.size(); i++) {
      if (i > 0) inc.append(',');
      inc.append(nodeIds.get(i));
    }
    String in = inc.toString();

    Database db = SqliteDatabase.open(getApplicationContext());
    try {
      SchemaMigrator.migrate(db);
      // The live count before is taken outside the transaction. queryLong returns -1 if the query
      // fails.
      long liveBefore = queryLong(db, "SELECT COUNT(*) AS v FROM node WHERE valid_to IS NULL");
      db.beginTransaction();
      // Child tables are cleared before the node rows. embedding is filtered by owner_kind 'node'
      // so rows owned by other kinds with the same ids survive.
      int emb = db.executeUpdate("DELETE FROM embedding WHERE owner_kind='node' AND owner_id IN (" + in + ")");
      // Рёбра в/из узла — с обоих концов (src и dst).
      int edg = db.executeUpdate("DELETE FROM edge WHERE src IN (" + in + ") OR dst IN (" + in + ")");
      // change_log, provenance and intent_scalars rows are keyed by node_id and removed for
      // exactly the listed nodes.
      int chg = db.executeUpdate("DELETE FROM change_log WHERE node_id IN (" + in + ")");
      int prov = db.executeUpdate("DELETE FROM provenance WHERE node_id IN (" + in + ")");
      int intent = db.executeUpdate("DELETE FROM intent_scalars WHERE node_id IN (" + in + ")");
      // Node rows go last, after every table that points at them has been cleared.
      int nodes = db.executeUpdate("DELETE FROM node WHERE id IN (" + in + ")");
      db.commit();
      long liveAfter = queryLong(db, "SELECT COUNT(*) AS v FROM node WHERE valid_to IS NULL");
      log("delnodes ids=[" + in + "]: node=" + nodes + " embedding=" + emb + " edge=" + edg
          + " change_log=" + chg + " provenance=" + prov + " intent_scalars=" + intent);
      log("живых узлов " + liveBefore + " → " + liveAfter);
    } catch (Throwable t) {
      // On any failure the transaction is rolled back so no table is left partly cleared. An error
      // from rollback itself is ignored so the failure is still logged.
      try { db.rollback(); } catch (Throwable ignored) {}
      log("delnodes FAIL " + t);
    } finally { closeQuietly(db); }
    flushReport("delnodes");
  }

  /** Ставит cascade.raw_watermark; сырьё с id выше него становится ripe. */
  public final void setWatermarkAsync(long wm) {
    // A negative wm means the extra was missing. INSERT OR REPLACE writes the meta key whether or
    // not it exists. The ripe count is then every raw_item whose id is greater than wm. This task
    // logs but never calls flushReport.
    if (wm < 0) { log("setwatermark: нет wm"); return; }
    Database db = SqliteDatabase.open(getApplicationContext());
    try {
      SchemaMigrator.migrate(db);
      db.insert("INSERT OR REPLACE INTO meta (k, v) VALUES (?, ?)",
          "cascade.raw_watermark", String.valueOf(wm));
      log("setwatermark: cascade.raw_watermark ← " + wm + " (ripe теперь "
          + queryLong(db, "SELECT COUNT(*) AS v FROM raw_item WHERE id > " + wm) + ")");
    } catch (Throwable t) {
      log("setwatermark FAIL " + t);
    } finally { closeQuietly(db); }
  }

  /**
   * Показывает выжимку профиля ({@link ProfilePrompt#buildProfile}) и состояние живых
   * situation-узлов с подсветкой маркеров.
   */
  public final void runEnvelope(String agenda) {
    // Times and prints the profile text from ProfilePrompt.buildProfile line by line, then the
    // name stems from ProfileKeywords. It then reports each live situation node, newest id first,
    // with its ending kind, age, status and marker flags.
    Database db = null;
    try {
      db = SqliteDatabase.open(getApplicationContext());
      SchemaMigrator.migrate(db);
      long tBuild = System.nanoTime();
      String envelope = ProfilePrompt.buildProfile(db, agenda, System.currentTimeMillis());
      log("=== ВЫЖИМКА (" + envelope.length() + " знаков, " + (System.nanoTime() - tBuild) / 1_000_000 + "ms) ===");
      for (String ln : envelope.split("\n")) log("  " + ln);

      log("основы имён: " + ProfileKeywords.fromDatabase(db).getKeywords());

      // Nodes in this set are shown as self-ending ("само"). Every other live situation is shown
      // as standing ("стоит").
      Set<Long> selfEnding = SituationTable.selfEndingNodeIds(db);
      long now = System.currentTimeMillis();
      log("--- обстоятельства ---");
      try (Database.RowCursor c = db.query(
          "SELECT id, content, last_verified FROM node "
              + "WHERE type = 'situation' AND valid_to IS NULL ORDER BY id DESC")) {
        while (c.next()) {
          long id = c.getLong("id");
          boolean sending = selfEnding.contains(id);
          long last = ReceiptWindow.lastReceivedAt(db, id);
          // ReceiptWindow.lastReceivedAt is preferred. last_verified is used only when that
          // returns zero or less and the column is not null.
          if (last <= 0 && !c.isNull("last_verified")) last = c.getLong("last_verified");
          // Age is in whole days. For example, 3.5 days since last gives 3, and -1 means no time
          // was found at all.
          long ageDays = last > 0 ? (now - last) / 86_400_000L : -1;
          // SituationTable.isStale decides from the ending kind, the last time and now. Its result
          // wins over the other status labels in the log line.
          boolean stale = SituationTable.isStale(sending, last, now);
          String content = c.getString("content");
          // Keywords are loaded again for every row and passed to PiiDetector.
          ProfileKeywords kw = ProfileKeywords.fromDatabase(db);
          // Маркеры только подсвечивают узел, ничего не отбрасывают.
          StringBuilder flags = new StringBuilder();
          // Each test adds a bracketed tag. The 90-character length tag also shows the actual
          // length.
          if (PiiDetector.hasPersonalInfo(content, kw)) flags.append(" [идентификатор]");
          if (ProfilePrompt.hasDateOrEnumeration(content)) flags.append(" [подробность]");
          if (TopicDetector.detectTopics(content).contains(TopicDetector.Topic.INTIMATE))
            flags.append(" [интимное]");
          if (content.length() > 90) flags.append(" [длинно " + content.length() + "]");
          // Status text: ОТЖИЛО when stale, otherwise острое for a self-ending node and идёт for a
          // standing one.
          log("  #" + id + " " + (sending ? "само" : "стоит") + " опора " + ageDays + "д "
              + (stale ? "ОТЖИЛО" : sending ? "острое" : "идёт") + flags + " — " + content);
        }
      }
    } catch (Throwable t) {
      log("ENVELOPE упал: " + t);
    } finally { closeQuietly(db); }
    flushReport("envelope");
  }

  /** Размечает живые situation-узлы без записи в situation_kind (до n штук за прогон). */
  public final void runKindNowAsync(int n) {
    // Opens the reasoner.gguf model, makes sure the situation table exists, then picks up to n
    // live situation nodes that have no situation_kind row. Nodes are taken in descending
    // last_verified order, and the verdict for each is recorded.
    Database db = null;
    ClaimAnalyzer gen = null;
    try {
      db = SqliteDatabase.open(getApplicationContext());
      SchemaMigrator.migrate(db);
      File model = new File(getFilesDir(), "reasoner.gguf");
      int threads = Math.max(2, Runtime.getRuntime().availableProcessors() / 2);
      gen = LlamaTextGenerator.create(model.getAbsolutePath(), threads, 4096);
      if (gen == null) { log("kindnow: ризонер не открылся"); return; }
      // The query below joins situation_kind, so the table must exist before the query is run.
      SituationTable.createSituationTable(db);

      log("=== KINDNOW ===");
      int done;
      // The LEFT JOIN with k.node_id IS NULL keeps only nodes that have never been labelled, so
      // running the task again moves on to nodes not yet decided.
      try (Database.RowCursor c = db.query(
          "SELECT n.id id, n.content c FROM node n "
              + "LEFT JOIN situation_kind k ON k.node_id = n.id "
              + "WHERE n.type = 'situation' AND n.valid_to IS NULL AND k.node_id IS NULL "
              + "ORDER BY n.last_verified DESC LIMIT ?", n)) {
        List<Long> nodeIds = new ArrayList<>();
        List<String> contents = new ArrayList<>();
        // Ids and contents are read into two parallel lists before the model is called. Index i in
        // one list matches index i in the other.
        while (c.next()) { nodeIds.add(c.getLong("id")); contents.add(c.getString("c")); }
        done = 0;
        for (int i = 0; i < nodeIds.size(); i++) {
          long t0 = System.nanoTime();
          // endsItself with a null list is the self-ending verdict stored for the node.
          boolean selfEnding = gen.endsItself(contents.get(i), null);
          // The verdict is stored with the current time, so this node drops out of later runs'
          // selection.
          SituationTable.recordSituation(db, nodeIds.get(i), selfEnding, System.currentTimeMillis());
          long ms = (System.nanoTime() - t0) / 1_000_000;
          log("  #" + nodeIds.get(i) + " " + (selfEnding ? "САМО КОНЧИТСЯ" : "СТОИТ") + " (" + ms + "ms) — " + contents.get(i));
          done++;
        }
      }
      log("решено: " + done);
    } catch (Throwable t) {
      log("KINDNOW упал: " + t);
    } finally {
      try { if (gen instanceof AutoCloseable) ((AutoCloseable) gen).close(); } catch (Exception ignored) {}
      closeQuietly(db);
    }
    flushReport("kindnow");
  }

  /** Значение столбца "v" первой строки; 0 при пустом результате, -1 при ошибке. */
  public static long queryLong(Database db, String sql) {
    // The SQL must name its result column v. Example: with no rows, the result is 0, and if the
    // query throws, for instance on a missing table, the result is -1.
    try (Database.RowCursor c = db.query(sql)) {
      return c.next() ? c.getLong("v") : 0L;
    } catch (Exception e) {
      return -1L;
    }
  }

  /**
   * Name of the LiteRT model file in files/, used by the extract, gate and morning tasks.
   */
  public static String getE2bModelName() { return "e2b.litertlm"; }

  /**
   * Logs the watermark, the highest raw id, the count of raws above the watermark and the live
   * node count. It then logs the meta counters for system stops and the last successful run time
   * kept in shared preferences. It does not call flushReport.
   */
  public final void dumpState() {
    SqliteDatabase db = SqliteDatabase.open(getApplicationContext());
    try {
      SchemaMigrator.migrate(db);
      // A missing or unreadable watermark reads as 0, so the ripe count then includes every raw
      // with a positive id.
      long wm = readMetaLong(db, "cascade.raw_watermark");
      log("state: watermark=" + wm + " maxRawId=" + queryLong(db, "SELECT MAX(id) AS v FROM raw_item")
          + " ripe(>wm)=" + queryLong(db, "SELECT COUNT(*) AS v FROM raw_item WHERE id > " + wm)
          + " liveNodes=" + queryLong(db, "SELECT COUNT(*) AS v FROM node WHERE valid_to IS NULL"));
      long stopped = readMetaLong(db, "cascade.stopped_by_system");
      long stoppedAt = readMetaLong(db, "cascade.stopped_at_ms");
      // A stored value of 0, or no value, is shown as "никогда" (never) instead of an age.
      long lastSuccess = getSharedPreferences("veldetra_cascade", MODE_PRIVATE).getLong("last_success_ms", 0L);
      log("  оборвано системой: " + stopped
          + (stoppedAt > 0 ? " (последний раз " + formatAgo(stoppedAt) + ")" : "")
          + "; последний успешный прогон " + (lastSuccess > 0 ? formatAgo(lastSuccess) : "никогда"));
    } catch (Throwable t) {
      log("state FAIL " + t);
    } finally { closeQuietly(db); }
  }

  /** Давность момента в минутах, часах (до 48) или днях. */
  public static String formatAgo(long at) {
    // Gives the age of a past instant. Example: 30 minutes ago gives "30 мин назад", 90 minutes
    // gives "1 ч назад", 47 hours stays "47 ч", and 50 hours becomes "2 дн". Any instant in the
    // future gives "в будущем".
    long ago = System.currentTimeMillis() - at;
    if (ago < 0) return "в будущем";
    long hours = ago / 3600000L;
    if (hours < 1) return ago / 60000L + " мин назад";
    if (hours < 48) return hours + " ч назад";
    return hours / 24 + " дн назад";
  }

  /**
   * Lists the n live nodes with the highest ids, with a header of totals. Content longer than 120
   * characters is cut with an ellipsis, and confidence is shown to two decimals.
   */
  public final void dumpNodesAsync(int n) {
    Database db = SqliteDatabase.open(getApplicationContext());
    try {
      SchemaMigrator.migrate(db);
      log("=== NODES live=" + queryLong(db, "SELECT COUNT(*) AS v FROM node WHERE valid_to IS NULL")
          + " (новейшие " + n + ") maxRawId=" + queryLong(db, "SELECT MAX(id) AS v FROM raw_item")
          + " watermark=" + readMetaLong(db, "cascade.raw_watermark") + " ===");
      try (Database.RowCursor c = db.query(
          "SELECT id, type, content, origin, confidence, valid_from FROM node WHERE valid_to IS NULL ORDER BY id DESC LIMIT ?",
          n)) {
        while (c.next()) {
          String content = c.getString("content");
          if (content != null && content.length() > 120) content = content.substring(0, 120) + "…";
          log("#" + c.getLong("id") + " [" + c.getString("type") + "/" + c.getString("origin") + " conf="
              + String.format("%.2f", c.getDouble("confidence")) + "] " + content);
        }
      }
    } catch (Throwable t) {
      log("dumpNodes FAIL " + t);
    } finally { closeQuietly(db); }
    flushReport("dumpnodes");
  }

  /**
   * Two passes over change_log 'appeared' events at or after since. Only nodes that are still live
   * are included. The first pass groups them by day, the second lists each event newest first.
   */
  public final void dumpAppearedSinceAsync(long since) {
    Database db = SqliteDatabase.open(getApplicationContext());
    try {
      SchemaMigrator.migrate(db);
      log("=== APPEARED since=" + since + " ===");
      // at/86400000 is whole days since the epoch in UTC. For example, at = 172800000 lands in day
      // 2. mn and mx give the first and last event time within each day.
      try (Database.RowCursor c = db.query(
          "SELECT cl.at/86400000 day, COUNT(*) c, MIN(cl.at) mn, MAX(cl.at) mx FROM change_log cl JOIN node n ON n.id = cl.node_id WHERE cl.kind='appeared' AND cl.at >= ? AND n.valid_to IS NULL GROUP BY cl.at/86400000 ORDER BY day DESC",
          since)) {
        while (c.next()) {
          log("day " + c.getLong("day") + ": appeared=" + c.getLong("c") + " at " + c.getLong("mn") + ".." + c.getLong("mx"));
        }
      }
      try (Database.RowCursor c = db.query(
          "SELECT cl.at at, n.id id, n.type type, n.content content FROM change_log cl JOIN node n ON n.id = cl.node_id WHERE cl.kind='appeared' AND cl.at >= ? AND n.valid_to IS NULL ORDER BY cl.at DESC, n.id DESC",
          since)) {
        while (c.next()) {
          String content = c.getString("content");
          if (content != null && content.length() > 120) content = content.substring(0, 120) + "…";
          log("@" + c.getLong("at") + " #" + c.getLong("id") + " [" + c.getString("type") + "] " + content);
        }
      }
    } catch (Throwable t) {
      log("appearedSince FAIL " + t);
    } finally { closeQuietly(db); }
    flushReport("appearedsince");
  }

  /**
   * Lists raw_item rows with ids from "from" to "to" inclusive. Instead of the body, it shows the
   * length of the body and of the trimmed body. COALESCE turns a null body into length 0, so empty
   * and whitespace-only bodies stand out.
   */
  public final void dumpRawAsync(long from, long to) {
    Database db = SqliteDatabase.open(getApplicationContext());
    try {
      SchemaMigrator.migrate(db);
      log("=== RAW [" + from + ".." + to + "] ===");
      try (Database.RowCursor c = db.query(
          "SELECT id, source, external_id, is_secret, LENGTH(COALESCE(body,'')) blen, LENGTH(TRIM(COALESCE(body,''))) tlen FROM raw_item WHERE id >= ? AND id <= ? ORDER BY id",
          from, to)) {
        while (c.next()) {
          log("#" + c.getLong("id") + " [" + c.getString("source") + "] ext=" + c.getString("external_id")
              + " secret=" + c.getLong("is_secret") + " bodyLen=" + c.getLong("blen") + " trimLen=" + c.getLong("tlen"));
        }
      }
    } catch (Throwable t) {
      log("dumpRaw FAIL " + t);
    } finally { closeQuietly(db); }
    flushReport("dumpraw");
  }

  /** Живые узлы по источнику сырья (через provenance) и по типу. */
  public final void dumpNodesBySource() {
    // Breaks live nodes down by origin, by the source of the raw items linked through provenance,
    // by lack of provenance, and by type.
    Database db = SqliteDatabase.open(getApplicationContext());
    try {
      SchemaMigrator.migrate(db);
      log("=== LIVE NODES by ORIGIN SOURCE ===");
      long total = queryLong(db, "SELECT COUNT(*) v FROM node WHERE valid_to IS NULL");
      long derived = queryLong(db,
          "SELECT COUNT(*) v FROM node WHERE valid_to IS NULL AND origin='derived'");
      long asserted = queryLong(db,
          "SELECT COUNT(*) v FROM node WHERE valid_to IS NULL AND origin='asserted'");
      log("live total=" + total + " derived=" + derived + " asserted=" + asserted);

      // COUNT(DISTINCT n.id) counts a node once per source even when several of its raws share
      // that source. A node with raws from two sources is counted under both, so the rows can sum
      // past the live total.
      try (Database.RowCursor c = db.query(
          "SELECT ri.source source, COUNT(DISTINCT n.id) c "
              + "FROM node n JOIN provenance p ON p.node_id = n.id "
              + "JOIN raw_item ri ON ri.id = p.raw_id "
              + "WHERE n.valid_to IS NULL GROUP BY ri.source ORDER BY c DESC")) {
        while (c.next()) {
          log("  source " + c.getString("source") + ": nodes=" + c.getLong("c"));
        }
      }
      // Узлы, у которых нет provenance.
      log("--- живые узлы без provenance (asserted/onboarding) ---");
      // NOT EXISTS counts live nodes that have no provenance row at all.
      log("  no-provenance=" + queryLong(db,
          "SELECT COUNT(*) v FROM node n WHERE n.valid_to IS NULL "
              + "AND NOT EXISTS (SELECT 1 FROM provenance p WHERE p.node_id = n.id)"));

      log("--- по типу ---");
      try (Database.RowCursor c = db.query(
          "SELECT type, COUNT(*) c FROM node WHERE valid_to IS NULL GROUP BY type ORDER BY c DESC")) {
        while (c.next()) log("  " + c.getString("type") + ": " + c.getLong("c"));
      }
    } catch (Throwable t) {
      log("nodesBySource FAIL " + t);
    } finally {
      closeQuietly(db);
    }
    flushReport("nodesrc");
  }

  /** Сводка по raw_item: итоги, источники, дни и последние записи без тела. */
  public final void dumpRawStats() {
    // Reports totals, per-source counts with the latest received_at, the last 14 days of arrivals
    // and the 12 newest items by id and source only.
    Database db = SqliteDatabase.open(getApplicationContext());
    try {
      SchemaMigrator.migrate(db);
      log("=== RAW_ITEM stats ===");
      long total = queryLong(db, "SELECT COUNT(*) v FROM raw_item");
      long maxId = queryLong(db, "SELECT MAX(id) v FROM raw_item");
      long maxReceived = queryLong(db, "SELECT MAX(received_at) v FROM raw_item");
      log("total=" + total + " maxId=" + maxId + " maxReceivedAt=" + maxReceived);

      log("--- по источникам ---");
      try (Database.RowCursor c = db.query(
          "SELECT source, COUNT(*) c, MAX(received_at) mx FROM raw_item GROUP BY source ORDER BY mx DESC")) {
        while (c.next()) {
          log("  " + c.getString("source") + ": n=" + c.getLong("c")
              + " lastAt=" + c.getLong("mx"));
        }
      }
      log("--- по дням (received_at/86400000), последние 14 ---");
      // Days are received_at divided by 86400000, giving UTC days since the epoch. Only the 14
      // most recent days that have rows are listed, so days with no rows are skipped, not shown as
      // zero.
      try (Database.RowCursor c = db.query(
          "SELECT received_at/86400000 day, COUNT(*) c FROM raw_item GROUP BY received_at/86400000 "
              + "ORDER BY day DESC LIMIT 14")) {
        while (c.next()) {
          log("  day " + c.getLong("day") + ": n=" + c.getLong("c"));
        }
      }
      // Самые свежие 12, без body.
      log("--- последние 12 raw (id/source/receivedAt, БЕЗ тела) ---");
      try (Database.RowCursor c = db.query(
          "SELECT id, source, received_at FROM raw_item ORDER BY received_at DESC, id DESC LIMIT 12")) {
        while (c.next()) {
          log("  #" + c.getLong("id") + " [" + c.getString("source") + "] @" + c.getLong("received_at"));
        }
      }
    } catch (Throwable t) {
      log("rawStats FAIL " + t);
    } finally {
      closeQuietly(db);
    }
    flushReport("rawstats");
  }

  /**
   * Доливает куски звонка из restore_conv.json ({@code callId}, {@code chunks[index, body]})
   * с временем уже лежащих кусков этого звонка.
   */
  public final void restoreConversation() {
    // Reads restore_conv.json as UTF-8, then saves each chunk with its index as a conversation
    // note. All chunks take the latest received_at among raws already stored for that call, so the
    // restored pieces carry the same time as the rest of the call.
    Database db = null;
    try {
      File inFile = new File(getExternalFilesDir(null), "restore_conv.json");
      if (!inFile.exists()) {
        log("НЕТ restore_conv.json");
        flushReport("restoreconv");
        return;
      }
      StringBuilder sb = new StringBuilder();
      try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(inFile), "UTF-8"))) {
        String ln;
        while ((ln = r.readLine()) != null) sb.append(ln);
      }
      // The lines are joined without newlines before parsing. callId and chunks are required, so a
      // missing key throws and ends in the failure log.
      JSONObject obj = new JSONObject(sb.toString());
      String callId = obj.getString("callId");
      JSONArray chunks = obj.getJSONArray("chunks");
      db = SqliteDatabase.open(this);
      SchemaMigrator.migrate(db);
      log("=== RESTORECONV call=" + callId + ", кусков к доливке: " + chunks.length() + " ===");
      long now = System.currentTimeMillis();
      long ts;
      try (Database.RowCursor c = db.query(
          "SELECT MAX(received_at) AS v FROM raw_item WHERE external_id LIKE ?",
          ConversationUtils.buildPrefix(callId) + "%")) {
        // MAX over no rows gives a single null row, so a call with nothing stored yet falls back
        // to the current time.
        ts = c.next() && !c.isNull("v") ? c.getLong("v") : now;
      }
      log("  время восстановленных реплик = " + ts + " (как у уже лежащих)");
      int restored = 0;
      for (int i = 0; i < chunks.length(); i++) {
        JSONObject chunk = chunks.getJSONObject(i);
        int index = chunk.getInt("index");
        String body = chunk.getString("body");
        // The fixed prefix is 14 characters long and is cut off only when the body starts with it.
        // Other bodies are stored unchanged.
        if (body.startsWith("Из разговора: ")) body = body.substring(14);
        MemoryContext.saveConversationNote(db, callId, index, body, ts);
        restored++;
        log("  #" + index + " доложен, " + body.length() + " знаков");
      }
      int totalChunks;
      // The call's chunk count is taken again after saving, through the same external_id prefix
      // match, so it covers both the stored and the restored chunks.
      try (Database.RowCursor c = db.query(
          "SELECT COUNT(*) AS v FROM raw_item WHERE external_id LIKE ?",
          ConversationUtils.buildPrefix(callId) + "%")) {
        totalChunks = c.next() ? (int) c.getLong("v") : 0;
      }
      log("=== ИТОГ: доложено " + restored + ", всего кусков этого звонка теперь " + totalChunks + " ===");
      log("    Каскад разберёт их обычным ходом: водораздел ниже их id не опустится,");
      log("    поэтому ripe они станут через selectRipe по новым id.");
    } catch (Throwable t) {
      log("RESTORECONV упал: " + t);
    } finally {
      if (db != null) {
        try { db.close(); } catch (Throwable ignored) {}
      }
    }
    flushReport("restoreconv");
  }

  /** Пробы сервера (trip/state, profile-turns) и затем {@link ConversationCapture#pull}. */
  public final void pullConversations() {
    // Sends two GET-style probes and logs their status, then runs ConversationCapture.pull against
    // the migrated database. Each step has its own try, so a network failure in a probe does not
    // stop the pull.
    try {
      BackendApi.ApiResponse st = BackendApi.sendBlocking(getApplicationContext(), "/webhook/trip/state");
      // A null response is treated as meaning no token or no network. Otherwise the HTTP code and
      // body length are logged.
      if (st == null) log("trip/state → NULL (нет токена или сети)");
      else log("trip/state → HTTP " + st.getCode() + " len=" + st.getBody().length());
    } catch (Throwable t) { log("trip/state FAIL " + t); }

    try {
      BackendApi.ApiResponse pt = BackendApi.sendBlocking(getApplicationContext(),
          WebhookRequests.profileTurnsPath(0L));
      if (pt == null) {
        log("profile-turns?since=0 → NULL (нет токена/сети)");
      } else if (!pt.isSuccess()) {
        log("profile-turns?since=0 → HTTP " + pt.getCode());
      } else {
        // Only the first 500 characters of a successful body are logged. Math.min keeps substring
        // in range for shorter bodies.
        String body = pt.getBody();
        log("profile-turns since=0 → len=" + body.length()
            + ": " + body.substring(0, Math.min(500, body.length())));
      }
    } catch (Throwable t) { log("profile-turns query FAIL " + t); }

    SqliteDatabase db = SqliteDatabase.open(getApplicationContext());
    try {
      SchemaMigrator.migrate(db);
      log("ConversationCapture.pull → +" + ConversationCapture.pull(getApplicationContext(), db) + " реплик");
    } catch (Throwable t) {
      log("pull FAIL " + t);
    } finally {
      closeQuietly(db);
    }
    flushReport("convpull");
  }

  /**
   * Вставляет реплики из inject_turns.txt (по одной на строку) в сырьё через
   * {@link MemoryContext#saveConversationNote}. При glue все реплики склеиваются через пробел в одну.
   */
  public final void injectTurnsAsync(boolean glue) {
    // Reads inject_turns.txt as UTF-8, keeps trimmed non-empty lines and saves each one as a
    // conversation note. A fresh call id of "inj" plus the current millis is used, so repeated
    // runs never share a call.
    try {
      File inFile = new File(getExternalFilesDir(null), "inject_turns.txt");
      if (!inFile.exists()) { log("НЕТ inject_turns.txt: " + inFile.getAbsolutePath()); flushReport("injectturns"); return; }
      List<String> turns = new ArrayList<>();
      try (BufferedReader r = new BufferedReader(new InputStreamReader(
          new FileInputStream(inFile), "UTF-8"))) {
        String ln;
        while ((ln = r.readLine()) != null) { if (!ln.trim().isEmpty()) turns.add(ln.trim()); }
      }
      if (glue) {
        StringBuilder sb = new StringBuilder();
        for (String t : turns) { sb.append(t).append(' '); }
        // With glue, the turns are joined by single spaces into one immutable list of one item.
        // Afterwards the list is only read.
        turns = Collections.singletonList(sb.toString().trim());
      }

      String callId = "inj" + System.currentTimeMillis();
      long baseTs = System.currentTimeMillis();
      int saved;
      SqliteDatabase db = SqliteDatabase.open(getApplicationContext());
      try {
        SchemaMigrator.migrate(db);
        saved = 0;
        for (int i = 0; i < turns.size(); i++) {
          // Timestamps are baseTs plus the index, so turns stay in file order one millisecond
          // apart. For example, three turns get base, base+1 and base+2.
          MemoryContext.saveConversationNote(db, callId, i, turns.get(i), i + baseTs);
          saved++;
        }
      } finally { closeQuietly(db); }
      log("injectturns glue=" + glue + " → вставлено " + saved + " raw_item (callId=" + callId + ")");
    } catch (Throwable t) {
      log("injectTurns FAIL " + t);
    }
    flushReport("injectturns");
  }

  /** Извлечение фактов из реплик inject_turns.txt движком engine (litert по умолчанию или jni). */
  public final void runExtractTest() {
    // Runs extractFacts on each turn from inject_turns.txt and logs the timing and facts. It reads
    // the glue and engine extras from the intent directly. Glue here joins lines with newlines,
    // unlike injectTurnsAsync, which uses spaces.
    try {
      File inFile = new File(getExternalFilesDir(null), "inject_turns.txt");
      if (!inFile.exists()) { log("НЕТ inject_turns.txt"); flushReport("extracttest"); return; }
      List<String> turns = new ArrayList<>();
      try (BufferedReader r = new BufferedReader(new InputStreamReader(
          new FileInputStream(inFile), "UTF-8"))) {
        String ln;
        while ((ln = r.readLine()) != null) { if (!ln.trim().isEmpty()) turns.add(ln.trim()); }
      }
      if ("1".equals(getIntent().getStringExtra("glue"))) {
        StringBuilder sb = new StringBuilder();
        for (String t : turns) {
          if (sb.length() > 0) sb.append('\n');
          sb.append(t);
        }
        turns = new ArrayList<>(Collections.singletonList(sb.toString()));
      }
      // The engine defaults to "litert" here, the reverse of the bench's "jni" default. Any value
      // other than "jni" opens the e2b.litertlm file.
      String engine = getIntent().getStringExtra("engine") != null
          ? getIntent().getStringExtra("engine") : "litert";
      ClaimAnalyzer analyzer;
      if ("jni".equals(engine)) {
        File model = new File(getFilesDir(), "reasoner.gguf");
        int threads = Math.max(2, Runtime.getRuntime().availableProcessors() / 2);
        log("=== EXTRACTTEST engine=jni(Qwen-4B), реплик: " + turns.size() + " ===");
        analyzer = LlamaTextGenerator.create(model.getAbsolutePath(), threads, 4096);
      } else {
        File model = new File(getFilesDir(), getE2bModelName());
        File cache = new File(getCacheDir(), "litert");
        cache.mkdirs();
        log("=== EXTRACTTEST engine=litert(E2B), реплик: " + turns.size() + " ===");
        analyzer = LiteRtReasoner.openReasoner(model.getAbsolutePath(), cache.getAbsolutePath());
      }
      if (analyzer == null) { log("reasoner=null"); flushReport("extracttest"); return; }
      try {
        for (int i = 0; i < turns.size(); i++) {
          String turn = turns.get(i);
          long t0 = System.nanoTime();
          List<String> facts = analyzer.extractFacts(turn);
          long ms = (System.nanoTime() - t0) / 1_000_000;
          // Turns longer than 60 characters are cut with an ellipsis in the log. The full text was
          // still passed to extractFacts.
          String shown = turn.length() > 60 ? turn.substring(0, 60) + "…" : turn;
          log("[" + (i + 1) + "] «" + shown + "» (" + ms + "ms) → "
              + (facts == null ? "null" : facts.size()));
          if (facts != null) {
            for (String f : facts) log("      • " + f);
          }
        }
      } finally {
        try { if (analyzer instanceof AutoCloseable) ((AutoCloseable) analyzer).close(); } catch (Exception ignored) {}
      }
    } catch (Throwable t) {
      log("extractTest FAIL " + t);
    }
    flushReport("extracttest");
  }

  /**
   * Appends to the shared buffer, copies the line to CascadeLog with a "[bench]" prefix, and then
   * posts a repaint. It is called from worker threads. The repaint redraws the whole buffer each
   * time.
   */
  public final void log(String s) {
    log.append(s).append('\n');
    CascadeLog.log("[bench] " + s);
    runOnUiThread(this::refreshOutput);
  }

  public final void refreshOutput() {
    // Replaces the view's text with the full buffer instead of appending, so each repaint shows
    // every line so far.
    output.setText(log.toString());
  }

  /** Пишет накопленный лог в bench-&lt;name&gt;.txt и закрывает экран. */
  public final void flushReport(String name) {
    // Overwrites bench-<name>.txt in external files with the whole buffer, then posts showDone and
    // finish to the UI thread in that order. finish is posted even when writing fails, so the
    // screen closes either way.
    try {
      File out = new File(getExternalFilesDir(null), "bench-" + name + ".txt");
      try (Writer w = new FileWriter(out, false)) {
        w.write(log.toString());
      }
      CascadeLog.log("[bench] → " + out.getAbsolutePath());
      runOnUiThread(() -> showDone(out));
    } catch (Exception e) {
      CascadeLog.log("[bench] flush fail: " + e);
    }
    runOnUiThread(this::finish);
  }

  /**
   * Runs on the UI thread after the report is written and adds its file name below the log.
   */
  public final void showDone(File out) {
    output.append("\n\nГотово → " + out.getName());
  }

  // ─────────────────────────────────────────────────────────────────────────
  // GATE-BENCH: гейтовые задачи (verify/subject/quality/classify)
  //   3 движка на одном куске в 800 символов:
  //     0 = Qwen-4B через JNI
  //     1 = E2B через LiteRT-LM CPU
  //     2 = E2B через LiteRT-LM GPU
  //   Время на каждый ответ, сумма по движку и сверка вердиктов с Qwen.
  // ─────────────────────────────────────────────────────────────────────────
  public final void runGateBench() {
    // Builds one 800-character fragment and two clauses. It then runs the four gate calls on each
    // clause with three engines in turn: the GGUF reasoner on CPU, and the LiteRT model on CPU and
    // on GPU. It times each call and finally compares the verdicts of engines 1 and 2 with engine
    // 0.
    try {
      StringBuilder cb = new StringBuilder();
      // Each pass picks the sentence at the builder's current length modulo 5, so the order of
      // sentences depends on their lengths. The builder grows until it has at least 800 characters
      // and is then cut to exactly 800.
      while (cb.length() < 800) { cb.append(sentences[cb.length() % sentences.length]).append(' '); }
      List<String> fragment = Collections.singletonList(cb.substring(0, 800));
      String[] clauses = new String[] {
          "Автор ценит тишину по вечерам",
          "Сын автора ходит к арт-терапевту дважды в неделю"};

      // One row per engine and eight slots per row: two clauses times four calls. Slot c*4 + task
      // holds an answer, so the second clause's classify lands in slot 7.
      String[][] ans = new String[3][8];
      long[] tot = new long[3];
      String[] labels = new String[] { "Qwen-4B (CPU)", "E2B (CPU)", "E2B (GPU)" };
      for (int eng = 0; eng < 3; eng++) {
        ClaimAnalyzer analyzer;
        if (eng == 0) {
          File m = new File(getFilesDir(), "reasoner.gguf");
          int th = Math.max(2, Runtime.getRuntime().availableProcessors() / 2);
          log("=== " + labels[eng] + ", threads=" + th + " ===");
          analyzer = LlamaTextGenerator.create(m.getAbsolutePath(), th, 4096);
        } else {
          File m = new File(getFilesDir(), getE2bModelName());
          File cache = new File(getCacheDir(), "litert");
          cache.mkdirs();
          log("=== " + labels[eng] + " ===");
          long tOpen = System.nanoTime();
          // The third argument is true only for engine 2, which is the one labelled GPU.
          analyzer = LiteRtReasoner.openReasonerWithMode(m.getAbsolutePath(), cache.getAbsolutePath(), eng == 2);
          log("  открытие " + ((System.nanoTime() - tOpen) / 1_000_000) + "ms");
        }
        // A skipped engine leaves its row of answers null. The comparison below ignores null
        // slots, and its time stays 0.
        if (analyzer == null) { log("  движок не открылся — пропуск"); continue; }

        try {
          for (int c = 0; c < clauses.length; c++) {
            long t0 = System.nanoTime();
            boolean v = analyzer.isBackedBy(clauses[c], fragment);
            long dv = (System.nanoTime() - t0) / 1_000_000;

            long t0s = System.nanoTime();
            boolean s = analyzer.isAboutSpeaker(clauses[c], fragment);
            long ds = (System.nanoTime() - t0s) / 1_000_000;

            long t0q = System.nanoTime();
            boolean q = analyzer.isWorthKeeping(clauses[c]);
            long dq = (System.nanoTime() - t0q) / 1_000_000;

            long t0c = System.nanoTime();
            Classifier.SecrecyLabel cl = analyzer.classify(clauses[c]);
            long dc = (System.nanoTime() - t0c) / 1_000_000;

            ans[eng][c * 4 + 0] = String.valueOf(v);
            ans[eng][c * 4 + 1] = String.valueOf(s);
            ans[eng][c * 4 + 2] = String.valueOf(q);
            ans[eng][c * 4 + 3] = cl == null ? "null" : cl.label;
            // tot adds up milliseconds per engine. Dividing by 1000 in the log gives whole
            // seconds, so 2900 ms shows as 2.
            tot[eng] += dv + ds + dq + dc;
            log("  «" + clauses[c].substring(0, Math.min(38, clauses[c].length())) + "»"
                + " verify=" + v + " " + dv + "ms"
                + " subject=" + s + " " + ds + "ms"
                + " quality=" + q + " " + dq + "ms"
                + " classify=" + (cl == null ? "null" : cl.label) + " " + dc + "ms");
          }
        } finally {
          try { if (analyzer instanceof AutoCloseable) ((AutoCloseable) analyzer).close(); } catch (Exception ignored) {}
        }
        log("  ИТОГО движок " + eng + ": " + (tot[eng] / 1000) + " с на 8 вызовов");
      }

      // A slot counts toward total only when both engine 0 and the compared engine answered. If
      // engine 0 never opened, every comparison shows 0 of 0.
      for (int eng = 1; eng < 3; eng++) {
        int agree = 0, total = 0;
        for (int c = 0; c < ans[0].length; c++) {
          if (ans[0][c] != null && ans[eng][c] != null) {
            total++;
            if (ans[0][c].equals(ans[eng][c])) agree++;
          }
        }
        log("=== СВЕРКА " + labels[eng] + " против Qwen: вердикты совпали " + agree + " из " + total
            + ", время " + (tot[eng] / 1000) + "с против " + (tot[0] / 1000) + "с ===");
      }
    } catch (Throwable t) {
      log("GATEBENCH упал: " + t);
    }
    flushReport("gatebench");
  }

  // ─────────────────────────────────────────────────────────────────────────
  // GATE-QUALITY: решения E2B против решений Qwen по корпусу.
  //
  // Читает gatequality_in.json из внешних файлов: массив записей
  //   { claim, fragment, qwen_kept }
  // Цепочка E2B: verify → subject → quality; KEEP, только если пройдены все три.
  // ─────────────────────────────────────────────────────────────────────────
  public final void runGateQuality() {
    // Reads a JSON array of cases and opens the LiteRT model on CPU. Each claim goes through the
    // three gate calls, and the result is compared with the case's qwen_kept flag. It counts the
    // claims kept and the matches, and logs the total time.
    try {
      File in = new File(getExternalFilesDir(null), "gatequality_in.json");
      if (!in.exists()) { log("НЕТ gatequality_in.json"); flushReport("gatequality"); return; }
      StringBuilder sb = new StringBuilder();
      try (BufferedReader r = new BufferedReader(
          new InputStreamReader(new FileInputStream(in), "UTF-8"))) {
        String ln; while ((ln = r.readLine()) != null) sb.append(ln);
      }
      JSONArray cases = new JSONArray(sb.toString());
      File m = new File(getFilesDir(), getE2bModelName());
      File cache = new File(getCacheDir(), "litert");
      cache.mkdirs();
      log("=== GATEQUALITY: E2B (CPU), фактов " + cases.length() + " ===");
      ClaimAnalyzer analyzer = LiteRtReasoner.openReasoner(m.getAbsolutePath(), cache.getAbsolutePath());
      if (analyzer == null) { log("E2B не открылся"); flushReport("gatequality"); return; }
      long t0 = System.nanoTime();
      int kept = 0, agree = 0;
      try {
        for (int i = 0; i < cases.length(); i++) {
          JSONObject o = cases.getJSONObject(i);
          // optString gives an empty string for a missing key, and optBoolean gives false. A
          // malformed case therefore still runs, but counts as not kept on the reference side.
          String claim = o.optString("claim");
          String frag  = o.optString("fragment");
          boolean qk = o.optBoolean("qwen_kept");
          List<String> frg = Collections.singletonList(frag);
          boolean verify = analyzer.isBackedBy(claim, frg);
          String verdict;
          // A claim is kept only if isBackedBy(), isAboutSpeaker() and isWorthKeeping() all return true,
          // asked in that order. The first false names the dropping stage, and the later calls are
          // skipped.
          if (!verify)                       verdict = "verify:DROP";
          else if (!analyzer.isAboutSpeaker(claim, frg))  verdict = "subject:DROP";
          else if (!analyzer.isWorthKeeping(claim))    verdict = "quality:DROP";
          else { kept++;                     verdict = "KEEP"; }
          // Only a KEEP verdict counts as kept. Any DROP stage is compared with qwen_kept as
          // false.
          boolean modKept = "KEEP".equals(verdict);
          boolean match = (modKept == qk);
          if (match) agree++;
          log("  [" + (i + 1) + "/" + cases.length() + "] " + verdict
              + (match ? "  =" : "  ≠Qwen(" + (qk ? "KEEP" : "DROP") + ")")
              + "  " + claim);
        }
      } finally {
        try { if (analyzer instanceof AutoCloseable) ((AutoCloseable) analyzer).close(); } catch (Exception ignored) {}
      }
      // Elapsed time is in whole seconds and includes every model call but not the model opening,
      // which happened before t0.
      log("=== ИТОГ: E2B оставил " + kept + " из " + cases.length()
          + " (Qwen оставлял 13), совпало решений " + agree + "/" + cases.length()
          + ", время " + (System.nanoTime() - t0) / 1_000_000_000 + "с ===");
    } catch (Throwable t) {
      log("GATEQUALITY упал: " + t);
    }
    flushReport("gatequality");
  }

  /** Сверка ответа модели «есть ли чувство» с эталоном на пяти парах (роль, описание). */
  public final void runGateTest() {
    // Opens the reasoner.gguf model and asks isFeeling for five fixed pairs of role and
    // description. The true/false answer is mapped to да/нет and compared with the expected
    // answer.
    ClaimAnalyzer analyzer = null;
    try {
      File model = new File(getFilesDir(), "reasoner.gguf");
      int threads = Math.max(2, Runtime.getRuntime().availableProcessors() / 2);
      analyzer = LlamaTextGenerator.create(model.getAbsolutePath(), threads, 4096);
      if (analyzer == null) { log("gatetest: ризонер не открылся"); return; }
      log("=== GATETEST ===");
      String[][] cases = {
          {"жена", "выступил с претензией", "нет"},
          {"жена", "не хочет провоцировать конфликт", "нет"},
          {"сын", "волнуется за него", "да"},
          {"друг", "благодарен", "да"},
          {"жена", "живут раздельно", "нет"}};
      for (int i = 0; i < 5; i++) {
        String[] row = cases[i];
        long t0 = System.nanoTime();
        // The first column is passed as the role and the second as the description. The third
        // column is the expected answer.
        boolean feeling = analyzer.isFeeling(row[0], row[1]);
        String expected = row[2];
        String got = feeling ? "да" : "нет";
        log("  чувство? эталон=" + expected + " модель=" + got
            + (got.equals(expected) ? "  OK  " : "  МИМО")
            + " (" + (System.nanoTime() - t0) / 1_000_000 + "ms) — " + row[0] + ": " + row[1]);
      }
    } catch (Throwable t) {
      log("GATETEST упал: " + t);
    } finally {
      try { if (analyzer instanceof AutoCloseable) ((AutoCloseable) analyzer).close(); } catch (Exception ignored) {}
    }
    flushReport("gatetest");
  }

  /** Один проход Cascade.runLife; при raw &gt; 0 сначала снимает пометки life_done с этого куска. */
  public final void runLifeNowAsync(long raw) {
    // When raw is positive, it removes that raw's life_done mark so the item can be processed
    // again. It then opens the reasoner and, if embedder.gguf exists, the embedder, runs
    // Cascade.runLife once and logs its result with the budget.
    Database db = null;
    LlamaTextGenerator reasoner = null;
    LlamaEmbedder embedder = null;
    try {
      db = SqliteDatabase.open(getApplicationContext());
      SchemaMigrator.migrate(db);
      if (raw > 0) {
        // The table is created if it does not exist, so the DELETE does not fail on a database
        // that has never had a life pass. The log shows how many marks were removed.
        db.execSql("CREATE TABLE IF NOT EXISTS life_done ( raw_id INTEGER PRIMARY KEY,"
            + " done_at INTEGER NOT NULL)");
        log("переразбор куска " + raw + " (снято пометок: "
            + db.executeUpdate("DELETE FROM life_done WHERE raw_id = ?", raw) + ")");
      }
      File model = new File(getFilesDir(), "reasoner.gguf");
      int threads = Math.max(2, Runtime.getRuntime().availableProcessors() / 2);
      reasoner = LlamaTextGenerator.create(model.getAbsolutePath(), threads, 4096);
      if (reasoner == null) { log("lifenow: ризонер не открылся"); return; }
      File embModel = new File(getFilesDir(), "embedder.gguf");
      // The embedder is optional. If the file is missing, null is passed, and the log line shows
      // whether the embedder was loaded.
      embedder = embModel.exists() ? LlamaEmbedder.open(embModel.getAbsolutePath(), 2, 512) : null;
      log("=== LIFENOW эмбеддер=" + (embedder != null) + " ===");
      // Бюджет: 12 единиц работы, дедлайн через 20 минут.
      Budget budget = new Budget(12, System.currentTimeMillis() + 1200000L);
      // The same reasoner is passed for both model arguments. The budget is logged after the call
      // so it shows what remains.
      log("  " + Cascade.runLife(db, reasoner, reasoner, embedder, budget, Cascade.Config.defaults(),
          System.currentTimeMillis()) + " " + budget);
    } catch (Throwable t) {
      log("LIFENOW упал: " + t);
    } finally {
      if (embedder != null) {
        try { embedder.close(); } catch (Throwable ignored) {}
      }
      if (reasoner instanceof AutoCloseable) {
        try { ((AutoCloseable) reasoner).close(); } catch (Exception ignored) {}
      }
      closeQuietly(db);
    }
    flushReport("lifenow");
  }

  /** Проход Reviser по грязным узлам (до n) и последние неувиденные правки из revision_diff. */
  public final void runBlindNowAsync(int n) {
    // Opens the models, logs the dirty count and queue size, then runs Reviser.reviseNodes with
    // batchSize n. Afterwards it logs the dirty count again and up to ten unseen revision_diff
    // rows, newest first.
    SqliteDatabase db = null;
    LlamaTextGenerator reasoner = null;
    LlamaEmbedder embedder = null;
    try {
      db = SqliteDatabase.open(getApplicationContext());
      SchemaMigrator.migrate(db);
      File model = new File(getFilesDir(), "reasoner.gguf");
      int threads = Math.max(2, Runtime.getRuntime().availableProcessors() / 2);
      reasoner = LlamaTextGenerator.create(model.getAbsolutePath(), threads, 4096);
      if (reasoner == null) { log("blindnow: ризонер не открылся"); return; }
      File embModel = new File(getFilesDir(), "embedder.gguf");
      embedder = embModel.exists() ? LlamaEmbedder.open(embModel.getAbsolutePath(), 2, 512) : null;
      log("=== BLINDNOW узлов=" + n + " эмбеддер=" + (embedder != null) + " ===");
      log("грязных узлов до прохода: " + countDirtyNodes(db) + ", очередь: " + Reviser.queueSize(db, n));
      Reviser.ReviseOptions opts = Reviser.ReviseOptions.defaults();
      opts.batchSize = n;
      // The budget allows three units per node in the batch. For example, n=5 gives 15 units and a
      // 20-minute deadline.
      Budget budget = new Budget(n * 3, System.currentTimeMillis() + 1200000L);
      log("  " + Reviser.reviseNodes(db, reasoner, reasoner, embedder, budget, opts, System.currentTimeMillis()) + " " + budget);
      log("грязных узлов после прохода: " + countDirtyNodes(db));
      // Only rows with seen = 0 are listed, and this task does not mark them seen, so they show up
      // again on the next run.
      try (Database.RowCursor c = db.query(
          "SELECT node_id, old_content, new_content FROM revision_diff WHERE seen = 0 ORDER BY id DESC LIMIT 10")) {
        while (c.next()) {
          log("  diff узел " + c.getLong("node_id"));
          log("     было:  " + c.getString("old_content"));
          log("     стало: " + c.getString("new_content"));
        }
      }
    } catch (Throwable t) {
      log("BLINDNOW упал: " + t);
    } finally {
      if (embedder != null) {
        try { embedder.close(); } catch (Throwable ignored) {}
      }
      if (reasoner instanceof AutoCloseable) {
        try { ((AutoCloseable) reasoner).close(); } catch (Exception ignored) {}
      }
      closeQuietly(db);
    }
    flushReport("blindnow");
  }

  /**
   * Помечает грязными узлы, достижимые от raw_item; если raw не задан, берёт последнее
   * свидетельство узла node.
   */
  public final void runDirtyFromAsync(long raw, long node) {
    // When only a node is given, the raw becomes that node's newest provenance raw_id. It then
    // logs the dirty count and queue size before and after ProvenanceDao.markDirtyClosure from
    // that raw.
    Database db = null;
    try {
      db = SqliteDatabase.open(getApplicationContext());
      SchemaMigrator.migrate(db);
      if (raw < 0 && node > 0) {
        try (Database.RowCursor c = db.query(
            "SELECT raw_id FROM provenance WHERE node_id = ? ORDER BY raw_id DESC LIMIT 1", node)) {
          // If the node has no provenance row, raw stays -1, and that value is passed on to
          // markDirtyClosure.
          if (c.next()) raw = c.getLong("raw_id");
        }
        log("узел " + node + " → свидетельство " + raw);
      }
      log("=== DIRTYFROM raw=" + raw + " ===");
      log("грязных до: " + countDirtyNodes(db));
      // The queue is sampled with a limit of 5 before and after, so only a short view of the queue
      // is shown.
      log("очередь до: " + Reviser.queueSize(db, 5));
      log("достижимо узлов: " + ProvenanceDao.markDirtyClosure(db, raw));
      log("грязных после: " + countDirtyNodes(db));
      log("очередь после: " + Reviser.queueSize(db, 5));
    } catch (Throwable t) {
      log("DIRTYFROM упал: " + t);
    } finally {
      closeQuietly(db);
    }
    flushReport("dirtyfrom");
  }

  /** Утренняя генерация через llama.cpp (Qwen) или LiteRT-LM (E2B) и то, что увидит человек. */
  public final void runMorningNowAsync(boolean useLlama, int words, String style) {
    // Collects the day's events and summarizes them, then opens one engine: the reasoner.gguf
    // model or the LiteRT generator. It generates the morning text into the database and then
    // shows the card that MorningReadStore.buildBriefing returns, with its length, word and
    // sentence counts.
    LlamaTextGenerator llama = null;
    LiteRtGenerator liteRt = null;
    try {
      ZoneId zone = ZoneId.systemDefault();
      long now = System.currentTimeMillis();
      DaySchedule shape = MorningReadStore.collectEvents(this, now, zone);
      log("=== MORNINGNOW ===");
      log("форма дня: " + DaySchedule.buildDetailedSummary(shape, zone));
      if (useLlama) {
        File model = new File(getFilesDir(), "reasoner.gguf");
        int threads = Math.max(2, Runtime.getRuntime().availableProcessors() / 2);
        long t0 = System.nanoTime();
        llama = LlamaTextGenerator.create(model.getAbsolutePath(), threads, 4096);
        log("движок=llama.cpp(Qwen-4B) открыт=" + (llama != null) + " за "
            + (System.nanoTime() - t0) / 1_000_000 + "ms");
      } else {
        // The LiteRT path stops early and reports when MorningRead.isLiteRtReady is false. It
        // never opens the model file in that case.
        if (!MorningRead.isLiteRtReady(this)) {
          log("E2B не провижинен — генерации не будет");
          flushReport("morningnow");
          return;
        }
        File model = new File(getFilesDir(), getE2bModelName());
        File cache = new File(getCacheDir(), "litert");
        cache.mkdirs();
        long t0 = System.nanoTime();
        liteRt = LiteRtGenerator.open(model.getAbsolutePath(), 2048, false, cache.getAbsolutePath());
        log("движок=LiteRT-LM(E2B) открыт=" + (liteRt != null) + " за "
            + (System.nanoTime() - t0) / 1_000_000 + "ms");
      }
      Database db = SqliteDatabase.open(getApplicationContext());
      try {
        SchemaMigrator.migrate(db);
        long t0 = System.nanoTime();
        log("потолок длины: " + words + " слов, жанр: " + style);
        // Only the generator matching useLlama is passed. The other one stays null and is not
        // used.
        boolean written = useLlama
            ? MorningRead.generateLlamaWith(this, db, llama, now, true, words, style)
            : MorningRead.generateLiteRtWith(this, db, liteRt, now, true, words, style);
        log("генерация " + (System.nanoTime() - t0) / 1_000_000 + "ms записана=" + written);
      } finally {
        db.close();
      }
      // The card is built after the database is closed. A null card is logged as "НИЧЕГО"
      // (nothing) to the person.
      MorningReadStore.Briefing card = MorningReadStore.buildBriefing(this);
      if (card == null) {
        log("человек увидит: НИЧЕГО");
      } else {
        log("человек увидит (" + (card.basisShown ? "установка" : "форма дня") + "):");
        log("  " + card.toDisplayText());
        log("  опора: " + card.basis);
        String thought = card.text == null ? "" : card.text.trim();
        // Words are counted by splitting on runs of whitespace, and sentences by
        // PhraseUtils.splitSentences.
        log("  мысль: " + thought.length() + " знаков, " + thought.split("\\s+").length
            + " слов, фраз=" + PhraseUtils.splitSentences(thought).size());
        // The text counts as fitting the day line when it has 80 characters or fewer after
        // trimming.
        log("  в строку дня целиком: " + (thought.length() <= 80 ? "ДА" : "НЕТ")
            + " (с рамкой «" + PhraseUtils.renderFrame(card.summary) + "»)");
      }
    } catch (Throwable t) {
      log("morningNow FAIL " + t);
    } finally {
      if (liteRt != null) {
        try { liteRt.close(); } catch (Throwable ignored) {}
      }
      try {
        if (llama instanceof AutoCloseable) ((AutoCloseable) llama).close();
      } catch (Throwable ignored) {}
    }
    flushReport("morningnow");
  }

  /** Заменяет текст узла через {@link Assertions#assertWithEvidence}: старый закрывается, появляется новый. */
  public final void amendNode(long oldId, String content) {
    // Loads the old node and replaces it through Assertions.assertWithEvidence, which returns the
    // new id. It rereads the old node to confirm that validTo is now set. It then counts the new
    // node's raw items and checks whether the old text is now suppressed.
    SqliteDatabase db = null;
    try {
      db = SqliteDatabase.open(getApplicationContext());
      SchemaMigrator.migrate(db);
      NodeStore.NodeRecord old = NodeStore.findById(db, oldId);
      if (old == null) { log("AMEND: узла #" + oldId + " нет"); return; }
      log("=== AMEND #" + oldId + " ===");
      log("  было:  " + old.content);
      long newId = Assertions.assertWithEvidence(db, oldId, content, System.currentTimeMillis());
      log("  стало: #" + newId + " " + content);
      NodeStore.NodeRecord dead = NodeStore.findById(db, oldId);
      // dead is null if the old row vanished, and then "closed" shows false.
      log("  старый закрыт: " + (dead != null && dead.validTo != null)
          + ", свидетельств у нового: " + ProvenanceDao.getRawForNode(db, newId).size()
          + ", повтор заблокирован: " + SuppressionTable.isSuppressed(db, old.content));
    } catch (Throwable t) {
      log("AMEND упал: " + t);
    } finally {
      closeQuietly(db);
    }
    flushReport("amend");
  }

  /** Читает весь файл в UTF-8 и обрезает пробелы; null при любой ошибке. */
  public static String readTextFile(String path) {
    // The whole file is read into memory and decoded as UTF-8. Any failure, including a null or
    // missing path, returns null.
    try {
      return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8").trim();
    } catch (Throwable t) {
      return null;
    }
  }

  /** Проверка утверждений против тела raw_item двумя движками: E2B и Qwen. */
  public final void runVerifyDuel(long rawId) {
    // Loads one raw_item body as the single fragment, then checks each claim with isBackedBy using
    // two models in turn: e2b.litertlm first, then reasoner.gguf. The first model is closed before
    // the second is opened.
    SqliteDatabase db = null;
    try {
      db = SqliteDatabase.open(getApplicationContext());
      SchemaMigrator.migrate(db);
      String body;
      try (Database.RowCursor c = db.query(
          "SELECT body FROM raw_item WHERE id = ?", rawId)) {
        body = c.next() ? c.getString("body") : null;
      }
      if (body == null) { log("verifyduel: нет сырья " + rawId); return; }

      // Утверждения — из extra claims или из файла claimsfile, по одному на строку.
      String[] claimsArg = getIntent().getStringArrayExtra("claims");
      // The claims array extra takes priority. If it is empty or missing, the file text is split
      // on newlines. An unreadable file gives no claims at all.
      if (claimsArg == null || claimsArg.length == 0) {
        String f = getIntent().getStringExtra("claimsfile");
        String fileText = f != null ? readTextFile(f) : null;
        claimsArg = fileText != null ? fileText.split("\n") : new String[0];
      }
      List<String> claims = new ArrayList<>();
      for (String c : claimsArg) {
        // Null and blank entries are dropped and the rest are trimmed, which also removes a
        // trailing \r from files with Windows line endings.
        if (c != null && !c.trim().isEmpty()) claims.add(c.trim());
      }
      log("=== VERIFYDUEL raw=" + rawId + " утверждений=" + claims.size() + " ===");
      List<String> frag = Collections.singletonList(body);

      File e2b = new File(getFilesDir(), "e2b.litertlm");
      if (e2b.exists()) {
        // This opening passes the cache directory root, not the litert subdirectory that the other
        // LiteRT tasks create.
        ClaimAnalyzer ae = LiteRtReasoner.openReasoner(e2b.getAbsolutePath(), getCacheDir().getAbsolutePath());
        if (ae != null) {
          for (String cl : claims) {
            long t0 = System.nanoTime();
            boolean v = ae.isBackedBy(cl, frag);
            log("  E2B  " + (v ? "ДА " : "НЕТ") + " (" + (System.nanoTime() - t0) / 1_000_000 + "ms) — " + cl);
          }
          if (ae instanceof AutoCloseable) { try { ((AutoCloseable) ae).close(); } catch (Exception ignored) {} }
        } else log("  E2B не открылся");
      } else {
        log("  e2b.litertlm нет");
      }

      File qwen = new File(getFilesDir(), "reasoner.gguf");
      int th = Math.max(2, Runtime.getRuntime().availableProcessors() / 2);
      ClaimAnalyzer qa = LlamaTextGenerator.create(qwen.getAbsolutePath(), th, 4096);
      // If the reasoner.gguf model fails to open, the method returns after the E2B results. The
      // finally block and flushReport still run.
      if (qa == null) { log("  Qwen не открылся"); return; }
      for (String cl : claims) {
        long t0 = System.nanoTime();
        boolean v = qa.isBackedBy(cl, frag);
        log("  Qwen " + (v ? "ДА " : "НЕТ") + " (" + (System.nanoTime() - t0) / 1_000_000 + "ms) — " + cl);
      }
      if (qa instanceof AutoCloseable) { try { ((AutoCloseable) qa).close(); } catch (Exception ignored) {} }
    } catch (Throwable t) {
      log("VERIFYDUEL упал: " + t);
    } finally {
      closeQuietly(db);
    }
    flushReport("verifyduel");
  }

  /** Удаляет строки raw_item и их provenance по списку id; узлы не трогает. */
  public final void deleteRaw(String idsArg) {
    // Checks each comma-separated piece with parseLong but keeps the trimmed original text.
    // Example: "12, ab,15" becomes the IN list "12,15". Provenance rows are deleted before their
    // raw rows in one transaction, and nodes are left in place.
    if (idsArg == null || idsArg.trim().isEmpty()) { log("delraw: нет ids"); flushReport("delraw"); return; }
    StringBuilder inc = new StringBuilder();
    for (String s : idsArg.split(",")) {
      s = s.trim();
      if (s.isEmpty()) continue;
      try { Long.parseLong(s); } catch (NumberFormatException e) { log("delraw: пропуск '" + s + "'"); continue; }
      if (inc.length() > 0) inc.append(',');
      inc.append(s);
    }
    if (inc.length() == 0) { log("delraw: нет валидных id"); flushReport("delraw"); return; }
    String in = inc.toString();
    Database db = SqliteDatabase.open(getApplicationContext());
    try {
      SchemaMigrator.migrate(db);
      db.beginTransaction();
      int prov = db.executeUpdate("DELETE FROM provenance WHERE raw_id IN (" + in + ")");
      int raws = db.executeUpdate("DELETE FROM raw_item WHERE id IN (" + in + ")");
      db.commit();
      log("delraw ids=[" + in + "]: raw_item=" + raws + " provenance=" + prov);
    } catch (Throwable t) {
      try { db.rollback(); } catch (Throwable ignored) {}
      log("delraw FAIL " + t);
    } finally { closeQuietly(db); }
    flushReport("delraw");
  }

  /**
   * Returns -1 when the query gives no row. Exceptions are not caught here and reach the caller's
   * catch block.
   */
  public static int countDirtyNodes(Database db) {
    try (Database.RowCursor c = db.query("SELECT COUNT(*) c FROM node WHERE dirty = 1")) {
      return c.next() ? (int) c.getLong("c") : -1;
    }
  }

  /** Числовое значение из таблицы meta; 0, если ключа нет или значение не читается. */
  public static long readMetaLong(Database db, String key) {
    // The stored text is parsed as a long. A missing key, an unparsable value or a query error all
    // give 0.
    try (Database.RowCursor c = db.query("SELECT v FROM meta WHERE k = ?", key)) {
      return c.next() ? Long.parseLong(c.getString("v")) : 0L;
    } catch (Exception e) {
      return 0L;
    }
  }

  /**
   * Accepts null, so finally blocks can call it whether or not the open succeeded. Errors from
   * close are ignored.
   */
  public static void closeQuietly(Database db) {
    try { if (db != null) db.close(); } catch (Exception ignored) {}
  }
}
