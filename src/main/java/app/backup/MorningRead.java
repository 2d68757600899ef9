/*
 * Builds a short morning message from stored memory nodes and today's calendar, asks a pluggable
 * text generator for it, checks the reply and saves it. The LiteRt and Llama entry points wrap
 * their engines as a Generator and hand off to generateMorningRead. generateMorningRead gates on
 * hour and date, gets the user prompt from buildContext and the system prompt from
 * buildSystemPrompt. It then runs the reply through SummaryFilter and BriefReject before
 * MorningReadStore.store. buildContext returns a Prompt holding the text with its DaySchedule and
 * situation strings, so the later checks and the stored sources use the same data the model saw.
 */
package app.backup;

import app.agenda.text.DaySchedule;
import app.agenda.text.SummaryFilter;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

import app.memory.CascadeLog;
import app.memory.ClaimAnalyzer;
import app.memory.LiteRtGenerator;

import app.memory2.Database;
import app.memory2.NodeStore;
import app.memory2.NodeStore.NodeRecord;
import app.memory2.SituationTable;

import io.veldetra.app.MorningReadStore;

public abstract class MorningRead {
/**
 * Cap on fact lines in the user prompt; MAX_CHARS is the upper bound on a fact node's trimmed
 * length, with 15 as the lower bound.
 */
private static final int MAX_NODES = 18;
private static final int MAX_CHARS = 200;

/**
 * Single-method adapter so generateMorningRead can drive either engine; a null or blank return is
 * treated as no result.
 */
public interface Generator {
String generate(String system, String user);
}

/**
 * True only on API level S or newer and when the model file exists as a regular file in the app's
 * private files directory; nothing here loads the model.
 */
public static boolean isLiteRtReady(Context context) {
return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
&& new File(context.getFilesDir(), "e2b.litertlm").isFile();
}

public static boolean generateLiteRt(Context context, Database db,
LiteRtGenerator generator, long nowUtc, boolean force) {
// Defaults are 25 words and prompt mode "B", which gives a token limit of 120.
return generateLiteRtWith(context, db, generator, nowUtc, force, 25, "B");
}

public static boolean generateLiteRtWith(Context context, Database db,
LiteRtGenerator generator, long nowUtc, boolean force,
int maxWords, String promptMode) {
if (generator == null) return false;
// A null generator returns false before the database or calendar is read; each call passes the
// fixed 0.4 and the token limit derived from maxWords.
return generateMorningRead(context, db, (system, user) -> generator.generate(system, user, 0.4, maxTokensFor(maxWords)),
"litert", nowUtc, force, maxWords, promptMode);
}

public static boolean generateLlama(Context context, Database db,
ClaimAnalyzer analyzer, long nowUtc, boolean force) {
return generateLlamaWith(context, db, analyzer, nowUtc, force, 25, "B");
}

public static boolean generateLlamaWith(Context context, Database db,
ClaimAnalyzer analyzer, long nowUtc, boolean force,
int maxWords, String promptMode) {
if (analyzer == null) return false;
return generateMorningRead(context, db, (system, user) -> analyzer.queryModel(system, user, 0.4, maxTokensFor(maxWords)),
"llama", nowUtc, force, maxWords, promptMode);
}

/**
 * Returns true only when a reply passed both checks and was stored; any other outcome, including
 * any Throwable, returns false, so callers cannot tell why nothing was saved.
 */
public static boolean generateMorningRead(Context context, Database db, Generator generator,
String source, long nowUtc, boolean force, int maxWords, String promptMode) {
try {
String today = MorningReadStore.formatDate(nowUtc);
// Unless forced: only in the morning hours and once per day.
if (!force) {
// hourOfDay uses the default time zone, so the window is local 04:00 through 11:59: at 11:30 the
// hour is 11 and generation goes ahead, at 12:05 it is 12 and the method returns false.
int hour = hourOfDay(nowUtc);
if (hour < 4 || hour > 11) return false;
// Once per day is enforced by comparing today's formatted date with the date saved by the last
// store call.
if (today.equals(MorningReadStore.storedForDate(context))) return false;
}
ZoneId zone = ZoneId.systemDefault();
Prompt prompt = buildContext(context, db, nowUtc, zone);
long t0 = System.nanoTime();
// The frame sentence comes from prompt.calendar, the same schedule buildContext described, so
// system and user prompt agree about the day.
String raw = generator.generate(buildSystemPrompt(maxWords, promptMode, DaySchedule.buildSummarySentence(prompt.calendar)), prompt.text);
long dt = (System.nanoTime() - t0) / 1_000_000;
android.util.Log.i("MindCycle", "MorningRead.generate " + dt + "ms len="
+ (raw == null ? -1 : raw.length()));
if (raw == null || raw.trim().isEmpty()) return false;
String text = raw.trim();
// Length cap for the filter is nine per word with a floor of 220: 20 words gives 220, 25 gives
// 225, 40 gives 360. Mode "D" passes 2 to the filter, every other mode passes 1.
int cap = Math.max(220, maxWords * 9);
if (!SummaryFilter.isAcceptable(text, prompt.calendar, zone,
cap, "D".equals(promptMode) ? 2 : 1)) {
// The log records meeting count, whether a longest gap was found, the back-to-back flag, the
// situation count and the separate isRejected result, with newlines flattened so the entry stays
// on one line.
CascadeLog.log("MorningRead: отклонено гейтом [встреч=" + prompt.calendar.count
+ " окно=" + (prompt.calendar.longestGapStartMillis > 0)
+ " подряд=" + prompt.calendar.backToBack
+ " обстоятельств=" + prompt.situations.size()
+ " длинно=" + SummaryFilter.isRejected(text, prompt.calendar, zone)
+ "]: " + text.replace('\n', ' '));
return false;
}
// A reply matching a motif the user already rejected is dropped even though it passed the filter.
if (BriefReject.isRejected(db, text)) {
CascadeLog.log("MorningRead: мотив уже отвергнут человеком: "
+ text.replace('\n', ' '));
return false;
}
// Sources stored alongside the text are the meeting titles followed by the chosen situation
// strings.
java.util.List<String> sources = new ArrayList<>(DaySchedule.copyMeetingTitles(prompt.calendar));
sources.addAll(prompt.situations);
MorningReadStore.store(context, text, DaySchedule.buildSummarySentence(prompt.calendar),
sources, source, nowUtc, today);
return true;
} catch (Throwable ignored) {
return false;
}
}

/**
 * Splits active nodes into situations, style notes and facts, then writes the user prompt in fixed
 * sections: situations, styles, facts, today's day, and a closing instruction.
 */
public static Prompt buildContext(Context context, Database db, long nowUtc, ZoneId zone) {
List<NodeRecord> active = NodeStore.findActive(db, nowUtc);
List<NodeRecord> facts = new ArrayList<>();
List<NodeRecord> situations = new ArrayList<>();
List<String> styles = new ArrayList<>();
for (NodeRecord node : active) {
// Blank content is skipped for every node type, so later trims never see empty text.
if (node.content == null || node.content.trim().isEmpty()) continue;
if ("situation".equals(node.type)) { situations.add(node); continue; }
if ("style".equals(node.type)) { styles.add(node.content.trim()); continue; }
if ("episode".equals(node.type)) continue;
int len = node.content.trim().length();
// Only fact candidates need a trimmed length of 15 to 200; situations and styles have no length
// limit, and episodes are dropped entirely.
if (len < 15 || len > MAX_CHARS) continue;
boolean asserted = "asserted".equals(node.origin);
boolean eligible = "commitment".equals(node.type)
|| "pattern".equals(node.type)
|| "entity".equals(node.type)
|| "preference".equals(node.type);
// An asserted node becomes a fact whatever its type or confidence; other nodes need one of the
// four listed types and confidence of at least 0.5.
if (asserted || (eligible && node.confidence >= 0.5)) {
facts.add(node);
}
}
// Asserted facts come first, then by descending confidence; Collections.sort is stable, so ties
// keep findActive order.
Collections.sort(facts, new Comparator<NodeRecord>() {
@Override public int compare(NodeRecord a, NodeRecord b) {
boolean aAsserted = "asserted".equals(a.origin);
boolean bAsserted = "asserted".equals(b.origin);
if (aAsserted != bAsserted) return aAsserted ? -1 : 1;
return Double.compare(b.confidence, a.confidence);
}
});
List<String> topSituations = selectTopSituations(db, situations);
DaySchedule schedule = MorningReadStore.collectEvents(context, nowUtc, zone);
StringBuilder builder = new StringBuilder();
if (!topSituations.isEmpty()) {
builder.append("СЕЙЧАС В ЕГО ЖИЗНИ (это решает, уместен ли совет вообще):\n");
for (String s : topSituations) builder.append("- ").append(s).append('\n');
builder.append('\n');
}
if (!styles.isEmpty()) {
builder.append("КАК С НИМ РАЗГОВАРИВАТЬ — он просил об этом сам:\n");
// Only the first five style notes are used, in the order findActive returned them.
for (int i = 0; i < styles.size() && i < 5; i++) {
builder.append("- ").append(styles.get(i)).append('\n');
}
builder.append('\n');
}
builder.append("ФАКТЫ О ПОЛЬЗОВАТЕЛЕ:\n");
int count = 0;
for (NodeRecord node : facts) {
// Only the first 18 facts after sorting are written.
if (count >= MAX_NODES) break;
builder.append("- ").append(node.content.trim()).append('\n');
count++;
}
builder.append("\nЕГО СЕГОДНЯШНИЙ ДЕНЬ:\n");
String summary = DaySchedule.buildDetailedSummary(schedule, zone);
// A null summary means no events are visible, and the density and per-event lines are skipped.
// Otherwise titles and startTimes are read at the same index and must be the same length.
if (summary == null) {
builder.append("- в календаре на сегодня событий не видно\n");
} else {
builder.append("- ").append(summary).append('\n');
builder.append("- этот день — ").append(DaySchedule.describeDensity(schedule))
.append("; если называешь его одним словом, бери это\n");
for (int i = 0; i < schedule.titles.size(); i++) {
builder.append("- ").append(DaySchedule.formatTime(schedule.startTimes.get(i), zone))
.append(' ').append(schedule.titles.get(i)).append('\n');
}
}
builder.append("\nНапиши установку дня: повод и мысль.");
return new Prompt(builder.toString(), schedule, topSituations);
}

/**
 * Three prompt families: "D" asks for a four-step letter, "B" and "C" for one or two phrases
 * continuing the frame sentence, and any other mode for a thought about the person that must not
 * describe the day. The placeholder is replaced with calendarSummary, or an empty string when it
 * is null; the last family never includes it.
 */
public static String buildSystemPrompt(int maxWords, String promptMode, String calendarSummary) {
String prompt;
if ("D".equals(promptMode)) {
prompt = "Ты — личный ассистент в VeldetraOS. Сейчас утро. Напиши человеку "
+ "короткое утреннее письмо: тёплое, спокойное, как от того, кому он небезразличен.\n\n"
+ "Его сегодняшний день и его жизнь — ниже. Форма дня, посчитанная точно: «{РАМКА}»\n\n"
+ "Держи такой порядок:\n"
+ "1. Назови, что сегодня главное в его дне — одним, по-человечески, а не перечислением.\n"
+ "2. Сними лишнее давление: что сегодня можно НЕ требовать от себя.\n"
+ "3. Назови опору, которая у него уже есть.\n"
+ "4. Закончи одним маленьким выполнимым приёмом на сегодня.\n\n"
+ "Правила:\n"
+ "— Говори «ты». Имён не называй.\n"
+ "— Про день говори только то, что видишь ниже: ни встреч, ни часов не придумывай.\n"
+ "— О самочувствии можно ПРЕДЛОЖИТЬ («проверь, как дышишь») и можно спросить. "
+ "Утверждать, что он чувствует, нельзя.\n"
+ "— Об обстоятельствах его жизни говори теми же словами, какими они записаны, "
+ "или не упоминай их вовсе.\n";
prompt = prompt.replace("{РАМКА}", calendarSummary == null ? "" : calendarSummary);
} else if ("B".equals(promptMode) || "C".equals(promptMode)) {
prompt = "Ты — личный ассистент в VeldetraOS. Сейчас утро. Человеку уже сказано про его день ровно это: «{РАМКА}»\n\n"
+ "Напиши ОДНУ-ДВЕ короткие фразы: как ему сегодня с этим обойтись. Не пересказывай сказанное — продолжай его. "
+ "Хорошая мысль предлагает одно маленькое выполнимое действие или опору: на что потратить окно, "
+ "что сделать перед трудным разговором, о чём не забыть среди дел.\n\n"
+ "Его жизнь ты видишь ниже — она нужна, чтобы понять, что сейчас уместно.\n\n"
+ "Правила:\n"
+ "— Говори «ты», тепло и спокойно, как человек, которому он небезразличен.\n"
+ "— Имён не называй.\n"
+ "— Про встречи и время говори только тем, что уже сказано в рамке: названий и часов не перечисляй.\n"
+ "— Пиши только то, что видишь ниже: причин и целей не придумывай.\n"
+ "— О самочувствии можно ПРЕДЛОЖИТЬ («проверь, как дышишь», «прислушайся к себе») и можно спросить. "
+ "Утверждать, что он чувствует, нельзя.\n"
+ "— Об обстоятельствах его жизни говори теми же словами, какими они записаны, "
+ "или не упоминай их вовсе.\n";
prompt = prompt.replace("{РАМКА}", calendarSummary == null ? "" : calendarSummary);
if ("C".equals(promptMode)) {
// "C" is "B" plus one rule putting care before instruction.
prompt += "— Главное в твоей фразе — забота, а не инструкция: сначала признай, что день непростой, потом предложи способ.\n";
}
} else {
prompt = "Ты — личный ассистент в VeldetraOS. Сейчас утро. Напиши человеку мысль на день: "
+ "ОДНУ-ДВЕ короткие фразы о НЁМ — на что опереться, к чему прислушаться, что стоит держать в голове.\n\n"
+ "Его день и его жизнь ты видишь ниже. Они нужны, чтобы понять, какой совет уместен.\n\n"
+ "Правила:\n"
+ "— САМ ДЕНЬ НЕ ОПИСЫВАЙ: про встречи, время и то, плотный он или свободный, "
+ "человеку скажут без тебя. Пиши только мысль.\n"
+ "— Говори «ты». Имён не называй.\n"
+ "— Пиши только то, что видишь ниже: причин и целей не придумывай.\n"
+ "— О самочувствии можно ПРЕДЛОЖИТЬ («проверь, как дышишь», «прислушайся к себе») и можно спросить. "
+ "Утверждать, что он чувствует, нельзя.\n"
+ "— Об обстоятельствах его жизни говори теми же словами, какими они записаны, "
+ "или не упоминай их вовсе.\n";
}
// Appended after every mode's rules, so each prompt ends with the word limit.
prompt += "— Коротко: не длиннее " + maxWords + " слов." + " Без списков и без пафоса.";
return prompt;
}

public static int hourOfDay(long nowUtc) {
// Uses the device default zone, as generateMorningRead does with ZoneId.systemDefault, so the hour
// gate and the prompt content follow the same zone.
java.util.Calendar cal = java.util.Calendar.getInstance(TimeZone.getDefault());
cal.setTimeInMillis(nowUtc);
return cal.get(java.util.Calendar.HOUR_OF_DAY);
}

public static int maxTokensFor(int maxWords) {
// Up to 25 words the limit is a flat 120 tokens; above that it is six per word: 26 gives 156, 40
// gives 240.
if (maxWords <= 25) return 120;
return maxWords * 6;
}

/**
 * Immutable holder returned by buildContext. calendar is reused for the frame sentence, the filter
 * and the stored sources; situations feeds the log count and the sources.
 */
public static final class Prompt {
public final String text;
public final DaySchedule calendar;
public final List<String> situations;

public Prompt(String text, DaySchedule calendar, List<String> situations) {
this.text = text;
this.calendar = calendar;
this.situations = situations;
}
}

/**
 * Sorts the caller's list in place, putting nodes whose id is in selfEndingNodeIds first and then
 * higher confidence, and returns up to three trimmed contents. If that lookup throws, an empty set
 * is used, so the order falls back to confidence alone.
 */
public static List<String> selectTopSituations(Database db, List<NodeRecord> nodes) {
List<String> top = new ArrayList<>();
java.util.Set<Long> selfIds;
try { selfIds = SituationTable.selfEndingNodeIds(db); }
catch (Throwable t) { selfIds = new java.util.HashSet<>(); }
final java.util.Set<Long> self = selfIds;
Collections.sort(nodes, new Comparator<NodeRecord>() {
@Override public int compare(NodeRecord a, NodeRecord b) {
boolean aSelf = self.contains(a.id), bSelf = self.contains(b.id);
if (aSelf != bSelf) return aSelf ? -1 : 1;
return Double.compare(b.confidence, a.confidence);
}
});
for (NodeRecord node : nodes) {
if (top.size() >= 3) break;
top.add(node.content.trim());
}
return top;
}
}
