/*
 * Stand-in for outside servers that cannot be reached here (the user's home server for LLM, image
 * and TTS; OpenAI-compatible services; DashScope, Tencent and Volcengine TTS; the app-update
 * host), used by the tests and by the start. This file is its LLM part: an LLM cannot be had, so
 * it tells the app's prompts apart by their system prompt and answers each with the JSON shape the
 * caller parses, built from the text in the request (names that occur in the book text sent,
 * dialogue indices of the chunk sent, counts as asked where the text allows). Nothing is canned.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class StandInLlm {
    private StandInLlm() {}

    /** The assistant's reply to one OpenAI-style chat body ({model, messages, ...}). */
    static String answer(JsonObject chat) {
        // Only the first system message and the last user message are read, and the model and
        // every other request field are ignored. An OpenAI-compatible service answers from the
        // whole message list with the model it is asked for.
        String system = "";
        String user = "";
        JsonArray messages = chat.has("messages") && chat.get("messages").isJsonArray()
            ? chat.getAsJsonArray("messages") : new JsonArray();
        for (JsonElement e : messages) {
            if (!e.isJsonObject()) continue;
            JsonObject m = e.getAsJsonObject();
            String role = str(m, "role");
            String content = text(m.get("content"));
            if (role.equals("system") && system.isEmpty()) system = content;
            if (role.equals("user")) user = content;
        }
        // The prompt kind is chosen by fixed phrases in the system prompt. A system prompt without
        // any of them gets the echo greeting rather than a reply in the shape the prompt asks for.
        if (system.contains("图书责编")) return bookInit(user);
        if (system.contains("配音导演")) return voices(user);
        if (system.contains("美术设定师")) return user.contains("书籍片段：") ? chunkAnalysis(user) : analysis(user);
        if (system.contains("角色资料编辑")) return backfill(user);
        if (system.contains("概念设计总监")) return merge(user);
        if (system.contains("分镜师")) return scenePlan(user);
        if (system.contains("角色标注员")) return attribution(user);
        if (system.contains("美术指导")) return sceneDescription(user);
        return echo(user);
    }

    // ------------------------------------------------------------------ prompt kinds

    /** Single-pass character analysis: {"characters":[…]} with names found in the book text. */
    private static String analysis(String user) {
        String text = after(user, "书籍文本：\n");
        int max = firstInt(user, 6, "characters 数组必须返回 (\\d+) 个", "目标返回 (\\d+) 个");
        JsonArray chars = new JsonArray();
        List<String> names = findNames(text, max, List.of());
        for (int i = 0; i < names.size(); i++) {
            JsonObject c = character(text, names.get(i), i, names.size(), false);
            c.addProperty("id", String.format("char_%02d", i + 1));
            chars.add(c);
        }
        JsonObject root = new JsonObject();
        root.add("characters", chars);
        return root.toString();
    }

    /** Per-chunk analysis: summary, era_background and the chunk's characters. */
    private static String chunkAnalysis(String user) {
        String text = after(user, "书籍片段：\n");
        int max = firstInt(user, 12, "最多提取最重要的 (\\d+) 个角色");
        JsonObject root = new JsonObject();
        List<String> names = findNames(text, max, List.of());
        String first = cut(opening(text, names), 40);
        root.addProperty("summary", "本段" + (names.isEmpty() ? "" : "围绕" + String.join("、", names.subList(0, Math.min(3, names.size()))) + "，")
            + "写到：" + first + "（" + stage(user) + "）");
        JsonObject era = new JsonObject();
        String eraText = era(text);
        era.addProperty("period", eraText);
        era.addProperty("location", place(text, names)[0]);
        era.addProperty("social_context", eraText + "的寻常人家与市井");
        era.addProperty("visual_style", "写实、自然光");
        root.add("era_background", era);
        JsonArray chars = new JsonArray();
        for (int i = 0; i < names.size(); i++) {
            String name = names.get(i);
            JsonObject full = character(text, name, i, names.size(), false);
            JsonObject c = new JsonObject();
            c.addProperty("name", name);
            c.add("aliases", new JsonArray());
            c.addProperty("role", str(full, "role"));
            JsonObject ap = full.getAsJsonObject("appearance");
            JsonObject slim = new JsonObject();
            for (String k : new String[] {"face", "hair", "body", "notable_marks"}) slim.addProperty(k, str(ap, k));
            c.add("appearance", slim);
            JsonArray clothing = new JsonArray();
            clothing.add(str(ap, "clothing"));
            c.add("clothing_common", clothing);
            c.add("personality", full.get("personality"));
            c.addProperty("evidence", cut(firstSentenceWith(text, name), 40));
            chars.add(c);
        }
        root.add("characters", chars);
        return root.toString();
    }

    /** Backfill: exactly the missing number of further names, none of the excluded ones. */
    private static String backfill(String user) {
        String text = after(user, "书籍文本：\n");
        int missing = firstInt(user, 1, "恰好 (\\d+) 个");
        List<String> exclude = new ArrayList<>();
        Matcher m = Pattern.compile("必须排除这些已有角色及其同一人物别名：(.*)").matcher(user);
        if (m.find()) {
            for (String n : m.group(1).split("、")) if (!n.isBlank()) exclude.add(n.trim());
        }
        boolean init = user.contains("\"importance\"");
        List<String> names = findNames(text, missing, exclude);
        JsonArray chars = new JsonArray();
        for (int i = 0; i < names.size(); i++) {
            JsonObject c = character(text, names.get(i), exclude.size() + i, exclude.size() + names.size(), init);
            c.addProperty("id", String.format("char_extra_%02d", i + 1));
            chars.add(c);
        }
        JsonObject root = new JsonObject();
        root.add("characters", chars);
        return root.toString();
    }

    /** Book initialization: summary, highlights, four cover prompts, characters with extras. */
    private static String bookInit(String user) {
        String text = after(user, "书籍文本：\n");
        int max = firstInt(user, 6, "characters 数组必须返回 (\\d+) 个", "目标返回 (\\d+) 个");
        List<String> names = findNames(text, max, List.of());
        String era = era(text);
        String opening = cut(opening(text, names), 50);
        String cast = names.isEmpty() ? "几位人物" : String.join("、", names.subList(0, Math.min(4, names.size())));
        JsonObject root = new JsonObject();
        root.addProperty("summary", cut("故事发生在" + era + "，围绕" + cast + "展开。开篇写道：" + opening + "……", 150));
        int dialogues = count(text, "“") + count(text, "「") + count(text, "\"") / 2;
        root.addProperty("highlights", cut("全书约" + text.length() + "字，共" + names.size() + "位主要人物、"
            + dialogues + "处对白，人物关系鲜明，适合喜欢" + era + "题材的读者。", 100));
        String eraEn = eraEn(era);
        String[] place = place(text, names);
        String[] directions = {
            "A cinematic realism key scene in " + place[1] + ", dramatic natural light",
            "A symbolic minimalist flat graphic poster, bold shapes and a limited palette",
            "A painterly oil character portrait of the lead " + genderEn(gender(text, names.isEmpty() ? "" : names.get(0))) + " in period dress",
            "An atmospheric watercolor and ink landscape of " + place[1] + " at dusk",
        };
        JsonArray covers = new JsonArray();
        for (String d : directions) {
            JsonObject c = new JsonObject();
            c.addProperty("prompt_en", d + ", a story set in " + eraEn + " with " + names.size()
                + " main characters, vertical portrait composition, book cover art, no text, no letters, no title, no watermark");
            covers.add(c);
        }
        root.add("covers", covers);
        JsonArray chars = new JsonArray();
        for (int i = 0; i < names.size(); i++) {
            JsonObject c = character(text, names.get(i), i, names.size(), true);
            c.addProperty("id", String.format("char_%02d", i + 1));
            chars.add(c);
        }
        root.add("characters", chars);
        return root.toString();
    }

    /** Merge of per-chunk candidates: deduplicated by name, most frequent first, capped. */
    private static String merge(String user) {
        int max = firstInt(user, 12, "最多保留 (\\d+) 个");
        JsonArray in = parseArray(after(user, "分段信息：\n").trim());
        Map<String, JsonObject> byName = new LinkedHashMap<>();
        Map<String, Integer> seen = new HashMap<>();
        for (JsonElement e : in) {
            if (!e.isJsonObject()) continue;
            JsonObject c = e.getAsJsonObject();
            String name = str(c, "name").trim();
            if (name.isEmpty()) continue;
            String key = byName.keySet().stream().filter(k -> k.equals(name) || aliases(byName.get(k)).contains(name))
                .findFirst().orElse(name);
            JsonObject kept = byName.get(key);
            if (kept == null) {
                byName.put(key, c.deepCopy());
            } else {
                for (String k : c.keySet()) if (!kept.has(k)) kept.add(k, c.get(k));
            }
            seen.merge(key, 1, Integer::sum);
        }
        List<String> order = new ArrayList<>(byName.keySet());
        order.sort((a, b) -> seen.get(b) - seen.get(a));
        JsonArray out = new JsonArray();
        for (int i = 0; i < order.size() && i < max; i++) {
            JsonObject c = byName.get(order.get(i));
            c.addProperty("id", String.format("char_%02d", i + 1));
            if (str(c, "visual_anchor").isBlank()) {
                c.addProperty("visual_anchor", anchor(c.toString(), order.get(i), i));
            }
            out.add(c);
        }
        JsonObject root = new JsonObject();
        root.add("characters", out);
        return root.toString();
    }

    /** Scene plan for one character: the grounded occasions kept as sent, or n new ones. */
    private static String scenePlan(String user) {
        JsonObject profile = parseObject(firstLine(after(user, "角色档案：\n")));
        String name = str(profile, "name");
        JsonObject ap = profile.has("appearance") && profile.get("appearance").isJsonObject()
            ? profile.getAsJsonObject("appearance") : new JsonObject();
        String gender = str(ap, "face").contains("女") ? "女" : "男";
        String age = str(ap, "age");
        String era = str(ap, "era").isBlank() ? era(profile.toString()) : str(ap, "era");
        int h = hash(name);
        JsonArray scenes = new JsonArray();
        if (user.contains("【真实出现】的场景")) {
            JsonArray grounded = parseArray(firstLine(after(user, "（来自全书分析）：\n")));
            for (int i = 0; i < grounded.size(); i++) {
                JsonObject g = grounded.get(i).getAsJsonObject();
                scenes.add(scene(str(g, "period_cn"), str(g, "scene_cn"), gender, age, era, h, i));
            }
        } else {
            int n = firstInt(user, 3, "只输出 (\\d+) 个场景", "挑选 (\\d+) 个");
            String[] stages = {"开端·初登场", "发展·崭露头角", "发展·风波渐起", "转折·身陷困局", "高潮·峰回路转", "结局·尘埃落定"};
            String[][] places = ancient(era) ? ANCIENT_PLACES : MODERN_PLACES;
            for (int i = 0; i < n; i++) {
                String period = stages[i * stages.length / n] + (n > stages.length ? "（" + (i + 1) + "）" : "");
                if (n <= 3) period = stages[new int[] {0, 2, 5}[i * 3 / n]];
                String sceneCn = places[(h + i) % places.length][0];
                scenes.add(scene(period, sceneCn, gender, age, era, h, i));
            }
        }
        JsonObject root = new JsonObject();
        root.add("scenes", scenes);
        return root.toString();
    }

    /** One voice line per character of the list sent, ids copied. */
    private static String voices(String user) {
        JsonArray in = parseArray(firstLine(after(user, "角色列表：\n")));
        JsonArray out = new JsonArray();
        for (JsonElement e : in) {
            if (!e.isJsonObject()) continue;
            JsonObject c = e.getAsJsonObject();
            String basis = str(c, "role") + str(c, "appearance") + str(c, "personality");
            String gender = femaleCue(str(c, "name") + basis) ? "女" : "男";
            String personality = str(c, "personality");
            String vibe = personality.isBlank() ? "自然" : personality.split("[、,，]")[0];
            JsonObject v = new JsonObject();
            v.addProperty("id", str(c, "id"));
            v.addProperty("name", str(c, "name"));
            v.addProperty("voice", voiceLine(gender, ageLabel(basis, str(c, "name")), vibe));
            out.add(v);
        }
        JsonObject root = new JsonObject();
        root.add("characters", out);
        return root.toString();
    }

    /** Speaker attribution: one entry per numbered line sent, speaker taken from the context. */
    private static String attribution(String user) {
        List<String> known = new ArrayList<>();
        Matcher km = Pattern.compile("已知角色名[^：\\n]*：(.*)").matcher(user);
        if (km.find() && !km.group(1).startsWith("（未提供")) {
            for (String n : km.group(1).split("、")) if (!n.isBlank()) known.add(n.trim());
        }
        String context = before(after(user, "上下文原文：\n"), "\n\n待判断的对白：");
        String list = after(user, "待判断的对白：\n");
        Matcher dm = Pattern.compile("(?m)^\\[(\\d+)\\] ").matcher(list);
        List<int[]> marks = new ArrayList<>();
        while (dm.find()) marks.add(new int[] {Integer.parseInt(dm.group(1)), dm.start(), dm.end()});
        JsonArray out = new JsonArray();
        int cursor = 0;
        for (int k = 0; k < marks.size(); k++) {
            int end = k + 1 < marks.size() ? marks.get(k + 1)[1] : list.length();
            String line = list.substring(marks.get(k)[2], end).trim();
            int pos = context.indexOf(line, cursor);
            if (pos < 0) pos = context.indexOf(line);
            String lead = "";
            String tail = "";
            if (pos >= 0) {
                cursor = pos + line.length();
                lead = context.substring(Math.max(0, pos - 40), pos);
                lead = lead.substring(lastIndexOfAny(lead, "。！？\n”」") + 1);
                tail = context.substring(cursor, Math.min(context.length(), cursor + 30));
                int stop = indexOfAny(tail, "。！？\n“「");
                if (stop >= 0) tail = tail.substring(0, stop);
            }
            String inner = line.length() > 2 ? line.substring(1, line.length() - 1) : line;
            String speaker = "";
            int best = -1;
            for (String n : known) {
                int at = lead.lastIndexOf(n);
                if (at >= 0 && at + n.length() > best) { best = at + n.length(); speaker = n; }
            }
            if (speaker.isEmpty()) {
                best = Integer.MAX_VALUE;
                for (String n : known) {
                    int at = tail.indexOf(n);
                    if (at >= 0 && at < best) { best = at; speaker = n; }
                }
            }
            boolean speech = Pattern.compile("[，。！？!?,.…~]").matcher(inner).find()
                || Pattern.compile("说|道|问|喊|叫|答|said|asked").matcher(lead + tail).find();
            if (speaker.isEmpty() && !speech && inner.length() <= 6) speaker = "旁白";
            String gender;
            if (!speaker.isEmpty() && !speaker.equals("旁白")) gender = gender(context, speaker);
            else if (lead.contains("她") || tail.contains("她") || femaleCue(lead + tail)) gender = "女";
            else gender = "男";
            JsonObject d = new JsonObject();
            d.addProperty("i", marks.get(k)[0]);
            d.addProperty("speaker", speaker);
            d.addProperty("gender", gender);
            out.add(d);
        }
        JsonObject root = new JsonObject();
        root.add("dialogues", out);
        return root.toString();
    }

    /** Scene description for a selected passage, with an English image prompt. */
    private static String sceneDescription(String user) {
        String intro = section(user, "【整本书介绍】");
        String selection = section(user, "【选段（");
        String context = section(user, "【上下文");
        String style = before(after(user, "画风="), "）：").trim();
        Map<String, String> roster = new LinkedHashMap<>();
        Matcher rm = Pattern.compile("(?m)^- (.+?)（.*?）: (.*)$").matcher(section(user, "【已知角色库"));
        while (rm.find()) roster.put(rm.group(1).trim(), rm.group(2));
        List<String> involved = new ArrayList<>();
        for (String n : roster.keySet()) if (selection.contains(n)) involved.add(n);
        if (involved.isEmpty()) for (String n : roster.keySet()) if (context.contains(n) && involved.size() < 2) involved.add(n);
        String primary = involved.isEmpty() ? "" : involved.get(0);
        String detail = roster.getOrDefault(primary, "");
        Matcher em = Pattern.compile("时代=([^；]+)").matcher(detail);
        String era = em.find() ? em.group(1) : era(intro + context + selection);
        String[] time = time(selection + context);
        String[] place = place(selection.isBlank() ? context : selection, roster.keySet());
        Matcher cm = Pattern.compile("常服=([^；]+)").matcher(detail);
        String clothing = cm.find() ? cm.group(1) : defaultClothing(era, "男", hash(selection))[0];
        StringBuilder people = new StringBuilder();
        for (String n : involved) {
            String d = roster.get(n);
            Matcher am = Pattern.compile("英文锚点=([^；]+)").matcher(d);
            Matcher ag = Pattern.compile("年龄=([^；]+)").matcher(d);
            String g = femaleCue(n + d) ? "woman" : "man";
            people.append(people.length() == 0 ? "" : "; ").append(am.find() ? am.group(1).trim() : ageEn(ag.find() ? ag.group(1) : "", g));
        }
        JsonObject root = new JsonObject();
        JsonArray names = new JsonArray();
        involved.forEach(names::add);
        root.add("characters", names);
        root.addProperty("era", era);
        root.addProperty("time", time[0]);
        root.addProperty("environment", place[0]);
        root.addProperty("clothing", clothing);
        root.addProperty("event", cut(selection.trim(), 40));
        root.addProperty("visual_focus", primary.isEmpty() ? "选段中的场景" : primary + "的神情与动作");
        root.addProperty("primary_character", primary);
        String who = involved.isEmpty() ? "the scene itself" : involved.size() + (involved.size() == 1 ? " person: " : " people: ") + people;
        root.addProperty("prompt_en", (style.isEmpty() ? "realistic photography" : style) + ". An illustration of one moment from a novel set in "
            + eraEn(era) + ", at " + time[1] + " in " + place[1] + ", showing " + who
            + ". The action follows the selected passage; detailed environment, cinematic composition, no text, no watermark");
        return root.toString();
    }

    /** Anything else (the settings test): a short reply that echoes the message. */
    private static String echo(String user) {
        String said = cut(user.trim().replaceAll("\\s+", " "), 40);
        return cjk(user) ? "你好！这里是本地替身服务，收到你的消息：「" + said + "」。" : "Hello! This is the local stand-in service; you said: \"" + said + "\".";
    }

    // ------------------------------------------------------------------ names

    private static final String STOP_CHARS = "的了着是在和与不也都就又还我你他她它们这那哪谁什么一个地得把被对向跟给里上下来去说道问笑看听想要会能可没有很太最更而但并或之其此所为以于从到自已经正时后前中些每各等吧呢吗啊呀哦嗯么过将让使叫";
    private static final List<String> STOP_WORDS = List.of("大家", "众人", "有人", "别人", "旁人", "自己", "大声", "小声", "轻声", "低声",
        "忽然", "突然", "于是", "然后", "接着", "随即", "立刻", "马上", "终于", "只好", "回答", "开口", "心想", "心里", "心中", "一边", "连忙",
        "急忙", "赶紧", "同时", "这时", "那时", "此时", "今天", "明天", "昨天", "老人", "女人", "男人", "孩子", "姑娘", "先生", "小姐", "夫人", "母亲", "父亲");
    private static final String[] MODIFIERS = {"笑着", "冷笑", "笑", "低声", "轻声", "大声", "高声", "柔声", "沉声", "小声", "厉声", "缓缓地", "缓缓",
        "淡淡地", "淡淡", "冷冷地", "冷冷", "连忙", "急忙", "忙", "又", "便", "也", "却", "就", "还", "接着", "回头", "点头", "摇头", "叹气", "叹", "怒", "喝", "回", "追", "反", "应", "急", "哭", "嚷"};
    private static final String SURNAMES = "王李张刘陈杨黄赵吴周徐孙马朱胡郭何高林罗郑梁谢宋唐许韩冯邓曹彭曾肖田董袁潘于蒋蔡余杜叶程苏魏吕丁任沈姚卢姜崔钟谭陆汪"
        + "范金石廖贾夏韦付方白邹孟熊秦邱江尹薛闫段雷侯龙史陶黎贺顾毛郝龚邵万钱严覃武戴莫孔向汤常温康施文牛樊葛邢安齐易乔伍庞颜倪庄聂章鲁岳翟殷詹申欧耿关"
        + "兰焦俞左柳甘祝包宁尚符舒阮柯纪梅童凌毕单季裴霍涂成苗谷盛曲翁冉骆蓝路游辛靳管柴蒙鲍华喻祁蒲房滕屈饶解牟艾尤阳穆农司卓古吉缪简车项连麦褚娄窦戚"
        + "岑景党宫费卜冷晏席卫米柏宗瞿桂全佟应臧闵苟邬边卞姬师仇栾隋商刁沙荣巫寇桑郎甄丛仲虞敖巩明佘池查麻苑迟官封谈匡鞠惠荆乐冀郁胥南班储原栗燕楚"
        + "鄢劳谌奚皮粟冼蔺楼满闻厉伊区郜海阚花权强帅屠豆朴盖练廉禹井祖漆巴丰支卿国狄平计索宣晋相初门云容敬扈晁芮都普阙浦戈伏鹿薄邸雍辜羊阿老小";
    private static final Pattern ZH_TRIGGER = Pattern.compile("说|道|问|喊|答|：“|:“|：「");
    private static final Pattern ZH_SUBJECT = Pattern.compile("(?<=[。！？；，：“”「」\\n])([\\u4e00-\\u9fa5]{2,3})(?=[看走点摇站想叹听拿转回望坐哭跑冲抬低皱握推拍伸])");
    private static final Pattern EN_BEFORE = Pattern.compile("\\b([A-Z][a-z]+(?: [A-Z][a-z]+)?) (?:said|asked|replied|cried|shouted|whispered|answered|called|exclaimed|muttered)\\b");
    private static final Pattern EN_AFTER = Pattern.compile("\\b(?:said|asked|replied|cried|shouted|whispered|answered|exclaimed|muttered) ([A-Z][a-z]+(?: [A-Z][a-z]+)?)");
    private static final List<String> EN_STOP = List.of("I", "He", "She", "It", "They", "We", "You", "The", "A", "An", "And", "But", "Then", "There",
        "This", "That", "What", "When", "Where", "Why", "How", "His", "Her", "Their", "Our", "My", "Your", "Yes", "No", "Oh", "Well", "Chapter",
        "Not", "If", "So", "As", "At", "In", "On", "Of", "To", "For", "With", "Now", "All", "One", "Mr", "Mrs", "Miss", "Sir");

    /** Up to [max] character names that occur in [text], most prominent first, none of [exclude]. */
    static List<String> findNames(String text, int max, Collection<String> exclude) {
        Map<String, Integer> attributed = new LinkedHashMap<>();
        Map<String, Integer> subjects = new LinkedHashMap<>();
        Map<String, Integer> memo = new HashMap<>();
        java.util.function.ToIntFunction<String> occ = w -> memo.computeIfAbsent(w, k -> occurrences(text, k));
        boolean zh = cjk(text);
        if (zh) {
            Matcher m = ZH_TRIGGER.matcher(text);
            while (m.find()) {
                int i = m.start();
                char prev = i > 0 ? text.charAt(i - 1) : ' ';
                char next = m.end() < text.length() ? text.charAt(m.end()) : ' ';
                String t = m.group();
                if (t.equals("说") && ("小听虽据再".indexOf(prev) >= 0 || "明服法".indexOf(next) >= 0)) continue;
                if (t.equals("道") && ("知难味街一轨频管渠报赤公".indexOf(prev) >= 0 || "路理歉别德".indexOf(next) >= 0)) continue;
                if (t.equals("问") && ("学疑询访顾".indexOf(prev) >= 0 || "题候".indexOf(next) >= 0)) continue;
                int j = i;
                if (j >= 3 && text.charAt(j - 1) == '地') j -= 3;
                for (boolean again = true; again; ) {
                    again = false;
                    for (String mod : MODIFIERS) {
                        if (j >= mod.length() && text.startsWith(mod, j - mod.length())) { j -= mod.length(); again = true; break; }
                    }
                }
                for (int len = 2; len <= 3; len++) {
                    if (j >= len && plausibleZh(text.substring(j - len, j))) attributed.merge(text.substring(j - len, j), 1, Integer::sum);
                }
            }
            Matcher s = ZH_SUBJECT.matcher("\n" + text);
            while (s.find()) {
                String c = s.group(1);
                if (plausibleZh(c)) subjects.merge(c, 1, Integer::sum);
                if (c.length() == 3 && plausibleZh(c.substring(1))) subjects.merge(c.substring(1), 1, Integer::sum);
            }
            resolveLengths(occ, attributed);
            resolveLengths(occ, subjects);
        } else {
            for (Pattern p : new Pattern[] {EN_BEFORE, EN_AFTER}) {
                Matcher m = p.matcher(text);
                while (m.find()) {
                    String c = m.group(1);
                    if (EN_STOP.contains(c.split(" ")[0])) c = c.contains(" ") ? c.substring(c.indexOf(' ') + 1) : "";
                    if (!c.isEmpty() && !EN_STOP.contains(c)) attributed.merge(c, 1, Integer::sum);
                }
            }
            Matcher w = Pattern.compile("\\b[A-Z][a-z]{2,}\\b").matcher(text);
            while (w.find()) {
                String c = w.group();
                if (!EN_STOP.contains(c) && occ.applyAsInt(c.toLowerCase(Locale.ROOT)) == 0) subjects.merge(c, 1, Integer::sum);
            }
        }
        List<String> ranked = new ArrayList<>();
        List<String> strong = new ArrayList<>(attributed.keySet());
        strong.sort((a, b) -> (attributed.get(b) * 3 + occ.applyAsInt(b)) - (attributed.get(a) * 3 + occ.applyAsInt(a)));
        for (String c : strong) if (occ.applyAsInt(c) >= 2) ranked.add(c);
        List<String> weak = new ArrayList<>(subjects.keySet());
        weak.sort((a, b) -> occ.applyAsInt(b) - occ.applyAsInt(a));
        for (String c : weak) if (occ.applyAsInt(c) >= 3) ranked.add(c);
        for (String c : strong) if (occ.applyAsInt(c) == 1 && (!zh || SURNAMES.indexOf(c.charAt(0)) >= 0)) ranked.add(c);
        List<String> names = new ArrayList<>();
        for (String c : ranked) {
            if (names.size() >= max) break;
            if (overlaps(c, names) || overlaps(c, exclude)) continue;
            names.add(c);
        }
        return names;
    }

    /** Of a 3-character candidate and its last two characters, keep the one the text supports. */
    private static void resolveLengths(java.util.function.ToIntFunction<String> occ, Map<String, Integer> counts) {
        for (String c3 : new ArrayList<>(counts.keySet())) {
            if (c3.length() != 3 || !counts.containsKey(c3)) continue;
            String c2 = c3.substring(1);
            int o3 = occ.applyAsInt(c3);
            int o2 = occ.applyAsInt(c2);
            if (o3 >= 2 && o3 * 10 >= o2 * 6) {
                Integer moved = counts.remove(c2);
                if (moved != null) counts.merge(c3, moved, Integer::sum);
            } else {
                Integer moved = counts.remove(c3);
                if (plausibleZh(c2)) counts.merge(c2, moved, Integer::sum);
            }
        }
    }

    private static boolean plausibleZh(String c) {
        for (int i = 0; i < c.length(); i++) {
            char ch = c.charAt(i);
            if (ch < '\u4e00' || ch > '\u9fa5' || STOP_CHARS.indexOf(ch) >= 0) return false;
        }
        return !STOP_WORDS.contains(c);
    }

    private static boolean overlaps(String c, Collection<String> names) {
        for (String n : names) {
            String a = n.replaceAll("[\\s·•]+", "").toLowerCase(Locale.ROOT);
            String b = c.replaceAll("[\\s·•]+", "").toLowerCase(Locale.ROOT);
            if (!a.isEmpty() && (a.contains(b) || b.contains(a))) return true;
        }
        return false;
    }

    // ------------------------------------------------------------------ characters

    private static final String[][] HEIGHTS = {{"高挑", "tall"}, {"中等个子", "of medium height"}, {"偏矮", "short"}};
    private static final String[][] BUILDS = {{"清瘦", "lean"}, {"匀称", "well-proportioned"}, {"壮实", "stocky"}, {"微胖", "slightly plump"}};
    private static final String[][] MARKS = {{"左眉有一道浅疤", "a faint scar through the left eyebrow"},
        {"右眼角一颗小黑痣", "a small mole at the corner of the right eye"}, {"鼻梁高挺微带鹰钩", "a high, slightly hooked nose"},
        {"下巴有一道浅浅的凹痕", "a cleft chin"}, {"笑时露出一颗虎牙", "a snaggle tooth that shows when smiling"},
        {"耳垂厚大", "thick earlobes"}, {"眉心一道竖纹", "a vertical frown line between the brows"}, {"双颊有几点雀斑", "light freckles on both cheeks"}};
    private static final String[] FACES = {"方脸浓眉", "瓜子脸细眉", "圆脸大眼", "长脸薄唇", "鹅蛋脸杏眼", "国字脸阔口"};
    private static final String[] SKINS = {"白皙", "微黑", "麦色", "偏黄"};
    private static final String[] EYES = {"锐利", "温和", "沉静", "灵动"};
    private static final String[] TRAITS = {"沉稳", "机敏", "倔强", "温和", "豪爽", "谨慎", "冷峻", "活泼", "多疑", "善良", "急躁", "坦率"};
    private static final String[][] COLORS = {{"青", "blue-green"}, {"灰", "grey"}, {"墨黑", "ink-black"}, {"月白", "pale"}, {"赭", "ochre"}, {"藏蓝", "navy"}};

    /** One character record for [name], built from where and how it occurs in [text]. */
    private static JsonObject character(String text, String name, int index, int total, boolean init) {
        int h = hash(name);
        int occ = occurrences(text, name);
        String gender = gender(text, name);
        String age = ageLabel(window(text, name, 15), name);
        String era = era(text);
        String vibe = TRAITS[h % TRAITS.length];
        String trait2 = TRAITS[(h / TRAITS.length + 1 + index) % TRAITS.length];
        if (trait2.equals(vibe)) trait2 = TRAITS[(h + 5) % TRAITS.length];
        String[] height = HEIGHTS[index % HEIGHTS.length];
        String[] build = BUILDS[index % BUILDS.length];
        String[] mark = MARKS[(h + index * 3) % MARKS.length];
        String[] clothing = defaultClothing(era, gender, h);
        JsonObject c = new JsonObject();
        c.addProperty("name", name);
        if (init) c.addProperty("importance", index == 0 ? "主角" : index * 2 < Math.max(total, 2) ? "配角" : "次要");
        c.addProperty("role", role(text, name, occ));
        JsonObject ap = new JsonObject();
        ap.addProperty("face", "【" + gender + "·" + age + "·" + vibe + "】" + FACES[(h / 3 + index * 5) % FACES.length] + "，肤色"
            + SKINS[h % SKINS.length] + "，眼神" + EYES[(h / 5) % EYES.length]);
        ap.addProperty("hair", hair(gender, age, ancient(era)));
        ap.addProperty("body", height[0] + "，" + build[0] + "，" + (index % 2 == 0 ? "肩背挺直" : "步态从容"));
        ap.addProperty("notable_marks", mark[0]);
        ap.addProperty("age", age);
        ap.addProperty("era", era);
        ap.addProperty("clothing", clothing[0]);
        c.add("appearance", ap);
        JsonArray personality = new JsonArray();
        personality.add(vibe);
        personality.add(trait2);
        c.add("personality", personality);
        c.addProperty("visual_anchor", "same face identity, " + ageEn(age, genderEn(gender)) + ", " + height[1] + " and " + build[1]
            + " compared with the others, " + mark[1] + ", wearing " + clothing[1] + ", same body proportions, same hairstyle");
        if (init) {
            c.addProperty("voice", voiceLine(gender, age, vibe));
            c.add("scenes", groundedScenes(text, name));
        }
        return c;
    }

    /** Up to four passages of the text where [name] appears, in story order. */
    private static JsonArray groundedScenes(String text, String name) {
        List<String[]> with = new ArrayList<>();
        for (String[] s : sentences(text)) if (s[0].contains(name)) with.add(s);
        JsonArray out = new JsonArray();
        int n = Math.min(4, with.size());
        for (int k = 0; k < n; k++) {
            String[] s = with.get(k * with.size() / n);
            double at = Integer.parseInt(s[1]) / (double) Math.max(1, text.length());
            String label = s[0];
            for (String clause : s[0].split("[，,：:；;]")) if (clause.contains(name)) { label = clause; break; }
            label = label.replaceAll("[“”「」\"'‘’\\s]", "");
            if (label.length() < 4) label = label + "的一幕";
            JsonObject o = new JsonObject();
            o.addProperty("period_cn", at < 0.25 ? "开篇" : at < 0.5 ? "前中段" : at < 0.75 ? "中后段" : "结尾");
            o.addProperty("scene_cn", cut(label, 12));
            out.add(o);
        }
        return out;
    }

    private static String role(String text, String name, int occ) {
        Matcher m = Pattern.compile(Pattern.quote(name) + "(?:是|乃|本是|身为|作为)(?:一?[个名位])?([^，。！？；、\\n“”「」]{2,14})").matcher(text);
        if (m.find()) return m.group(1);
        Matcher e = Pattern.compile(Pattern.quote(name) + ", (?:a|an|the) ([a-z][a-z ]{2,30})").matcher(text);
        if (e.find()) return e.group(1);
        return "书中人物（出场约" + occ + "次）";
    }

    static String gender(String text, String name) {
        if (femaleCue(name)) return "女";
        if (name.matches(".*(爷|叔|伯|哥|弟|公|郎|翁|先生).*")) return "男";
        String role = role(text, name, 0);
        if (femaleCue(role)) return "女";
        if (role.matches(".*(男|夫|父|爷|叔|伯|哥|弟|公子|先生|汉).*")) return "男";
        int f = 0;
        int m = 0;
        for (int i = text.indexOf(name); i >= 0 && !name.isEmpty(); i = text.indexOf(name, i + name.length())) {
            String w = text.substring(i + name.length(), Math.min(text.length(), i + name.length() + 40)).toLowerCase(Locale.ROOT);
            int stop = indexOfAny(w, "。！？\n的");
            if (stop >= 0) w = w.substring(0, stop);
            int she = firstOf(w, "她", " she ", " her ");
            int he = firstOf(w, "他", " he ", " his ", " him ");
            if (she >= 0 && (he < 0 || she < he)) f++;
            else if (he >= 0) m++;
        }
        return f > m ? "女" : "男";
    }

    private static boolean femaleCue(String s) {
        return s.matches("(?s).*(女|娘|姐|妹|婶|妈|姑|嫂|妻|婆|夫人|小姐|丫|翠|芳|娟|婷|莲|梅|兰|母|奶奶|female|woman|girl|Mrs|Miss).*");
    }

    private static String ageLabel(String around, String name) {
        String s = name + around;
        if (s.matches("(?s).*(老人|老者|老头|老太|白发|年迈|花白|爷爷|奶奶|老爷|婆婆|暮年|老年).*") || name.startsWith("老")) return "老年（约六十多岁）";
        if (s.matches("(?s).*(少年|少女|孩子|小姑娘|学生|童|十五|十六).*") || name.startsWith("小")) return "少年（约十五六岁）";
        if (s.matches("(?s).*(中年|父亲|母亲|叔|婶|掌柜|夫人|四十).*")) return "中年（约四十岁上下）";
        return "青年（约二十多岁）";
    }

    private static String hair(String gender, String age, boolean ancient) {
        if (age.startsWith("老年")) return gender.equals("女") ? "银白头发挽成低髻" : "花白稀疏的短发";
        if (gender.equals("女")) return ancient ? "乌黑长发挽成发髻，插一支木簪" : "齐肩黑发，发尾微卷";
        return ancient ? "黑发束成发髻，以布带系住" : "利落的黑色短发";
    }

    private static String[] defaultClothing(String era, String gender, int h) {
        String[] color = COLORS[h % COLORS.length];
        if (ancient(era)) {
            return gender.equals("女") ? new String[] {color[0] + "色交领襦裙", color[1] + " cross-collar ruqun dress"}
                : new String[] {color[0] + "色粗布长衫，腰束布带", color[1] + " long cotton robe with a cloth belt"};
        }
        return gender.equals("女") ? new String[] {color[0] + "色连衣裙配薄外套", color[1] + " dress with a light jacket"}
            : new String[] {color[0] + "色夹克与长裤", color[1] + " jacket and trousers"};
    }

    private static String voiceLine(String gender, String age, String vibe) {
        boolean old = age.startsWith("老");
        boolean young = age.startsWith("少") || age.startsWith("青");
        String quality = old ? "沙哑沧桑" : gender.equals("女") ? (young ? "清亮" : "温润") : (young ? "清朗" : "低沉");
        String pace = vibe.matches("急躁|活泼|豪爽") ? "语速偏快" : vibe.matches("沉稳|冷峻|谨慎") ? "语速偏慢" : "语速适中";
        return gender + "声·" + age.replaceAll("（.*", "") + "·" + quality + "·" + pace + "·" + vibe;
    }

    private static String anchor(String basis, String name, int index) {
        String g = femaleCue(basis) ? "woman" : "man";
        return "same face identity, a " + g + ", " + HEIGHTS[index % 3][1] + " and " + BUILDS[index % 4][1]
            + " compared with the others, " + MARKS[(hash(name) + index * 3) % MARKS.length][1] + ", same body proportions, same hairstyle";
    }

    // ------------------------------------------------------------------ scenes

    private static final String[][] ANCIENT_PLACES = {{"雪夜客栈", "a snowy inn at night, lantern light"}, {"庭院回廊", "a courtyard corridor, soft daylight"},
        {"市井街头", "a busy old street market, morning light"}, {"山间古道", "an old mountain path, misty afternoon"},
        {"江畔渡口", "a riverside ferry landing, golden dusk"}, {"书房灯下", "a study room lit by an oil lamp"}};
    private static final String[][] MODERN_PLACES = {{"街角咖啡馆", "a corner cafe, warm afternoon light"}, {"雨夜街头", "a city street on a rainy night, neon reflections"},
        {"家中客厅", "a living room at home, soft evening light"}, {"办公室窗前", "an office by the window, overcast daylight"},
        {"公园长椅", "a park bench in autumn, golden hour"}, {"地铁站台", "a subway platform, cool fluorescent light"}};
    private static final String[] ACTIONS = {"standing still with a calm, watchful expression", "walking forward with determined steps",
        "seated and deep in thought, chin resting on one hand", "turning back with a faint smile", "looking into the distance, wind in the hair",
        "arms crossed with a stern expression"};

    private static JsonObject scene(String period, String sceneCn, String gender, String age, String era, int h, int i) {
        String[][] places = ancient(era) ? ANCIENT_PLACES : MODERN_PLACES;
        String setting = place(sceneCn, List.of())[1];
        for (String[] p : places) if (p[0].equals(sceneCn)) setting = p[1];
        if (setting.startsWith("an open")) setting = places[(h + i) % places.length][1];
        if (!time(sceneCn)[0].equals("白天")) setting = setting + ", " + time(sceneCn)[1];
        JsonObject o = new JsonObject();
        o.addProperty("period_cn", period);
        o.addProperty("scene_cn", sceneCn);
        o.addProperty("age_en", ageEn(age + period, genderEn(gender)));
        o.addProperty("setting_en", setting);
        o.addProperty("action_en", ACTIONS[(h + i) % ACTIONS.length]);
        o.addProperty("clothing_en", defaultClothing(era, gender, h + i)[1]);
        return o;
    }

    private static final String[][] PLACES = {{"客栈", "客栈", "an old inn"}, {"渡", "渡口", "a ferry landing"}, {"院", "院落", "a courtyard"},
        {"街", "街巷", "a street"}, {"市", "集市", "a market"}, {"山", "山间", "a mountain path"}, {"江", "江边", "a riverside"},
        {"河", "河边", "a riverside"}, {"湖", "湖畔", "a lakeside"}, {"海", "海边", "the seashore"}, {"森林", "森林", "a forest"},
        {"树林", "树林", "a forest"}, {"殿", "殿堂", "a palace hall"}, {"宫", "宫中", "a palace"}, {"船", "船上", "a boat"},
        {"雪", "雪地", "a snowy field"}, {"学校", "学校", "a school"}, {"办公室", "办公室", "an office"}, {"咖啡", "咖啡馆", "a cafe"},
        {"店", "店铺", "a shop"}, {"厅", "厅堂", "a hall"}, {"房", "屋内", "a room indoors"}, {"屋", "屋内", "a room indoors"},
        {"室", "屋内", "a room indoors"}, {"家", "家中", "a home interior"}, {"路", "路上", "a road"}, {"桥", "桥上", "a bridge"}};

    /** The first place word in [s], names of [names] left out: {Chinese, English}. */
    private static String[] place(String s, Collection<String> names) {
        for (String n : names) s = s.replace(n, "");
        int best = Integer.MAX_VALUE;
        String[] found = {"未明确的室外场景", "an open outdoor setting"};
        for (String[] p : PLACES) {
            int at = s.indexOf(p[0]);
            if (at >= 0 && at < best) { best = at; found = new String[] {p[1], p[2]}; }
        }
        return found;
    }

    private static String[] time(String s) {
        if (s.matches("(?s).*(深夜|夜|月光|灯火).*")) return new String[] {"夜晚", "night"};
        if (s.matches("(?s).*(黄昏|傍晚|夕阳|日落).*")) return new String[] {"黄昏", "dusk"};
        if (s.matches("(?s).*(清晨|早晨|黎明|天刚亮).*")) return new String[] {"清晨", "early morning"};
        if (s.matches("(?s).*(正午|中午|午后).*")) return new String[] {"正午", "midday"};
        return new String[] {"白天", "daytime"};
    }

    // ------------------------------------------------------------------ small helpers

    static String era(String t) {
        if (t.matches("(?s).*(皇上|陛下|朝廷|江湖|客栈|侠|宫中|娘娘|丞相|将军|公子|衙门|银两|府上|掌柜|县令).*")) return "古代中国";
        if (t.matches("(?s).*(手机|电脑|公司|汽车|地铁|微信|电话|网络|医院|大学|phone|computer|car\\b).*")) return "现代都市";
        return cjk(t) ? "近现代中国" : "近代西方";
    }

    private static boolean ancient(String era) {
        return era.matches("(?s).*(古|朝|唐|宋|明|清|汉|江湖|武侠|仙|奇幻).*");
    }

    private static String eraEn(String era) {
        if (ancient(era)) return "ancient China";
        if (era.contains("现代")) return era.contains("近") ? "early modern China" : "a modern city";
        return era.contains("西方") ? "the old Western world" : "the book's own era";
    }

    private static String ageEn(String age, String g) {
        boolean f = g.equals("woman");
        if (age.matches("(?s).*(老|暮|六十|七十).*")) return "an old " + g + " in " + (f ? "her" : "his") + " sixties";
        if (age.matches("(?s).*(少年|少女|十五|十六|十七).*")) return "a teenage " + (f ? "girl" : "boy");
        if (age.matches("(?s).*(中年|四十|五十).*")) return "a middle-aged " + g;
        return "a young " + g + " in " + (f ? "her" : "his") + " twenties";
    }

    private static String genderEn(String g) {
        return g.equals("女") ? "woman" : "man";
    }

    private static String stage(String user) {
        Matcher m = Pattern.compile("片段 (\\d+)/(\\d+)").matcher(user);
        if (!m.find()) return "发展";
        double at = Integer.parseInt(m.group(1)) / (double) Math.max(1, Integer.parseInt(m.group(2)));
        return at <= 0.25 ? "开端" : at <= 0.6 ? "发展" : at < 1 ? "高潮" : "结局";
    }

    private static List<String> aliases(JsonObject c) {
        List<String> out = new ArrayList<>();
        if (c.has("aliases") && c.get("aliases").isJsonArray()) {
            for (JsonElement e : c.getAsJsonArray("aliases")) if (e.isJsonPrimitive()) out.add(e.getAsString().trim());
        }
        return out;
    }

    /** Sentences of [text] with their start offsets: {sentence, offset}. */
    private static List<String[]> sentences(String text) {
        List<String[]> out = new ArrayList<>();
        Matcher m = Pattern.compile("[^。！？!?\\n]+").matcher(text);
        while (m.find()) if (!m.group().isBlank()) out.add(new String[] {m.group().trim(), String.valueOf(m.start())});
        return out;
    }

    /** The first sentence that names a character, else the first long one that is no heading. */
    private static String opening(String text, List<String> names) {
        String opening = "";
        for (String[] sentence : sentences(text)) {
            if (names.stream().anyMatch(sentence[0]::contains)) return sentence[0];
            if (opening.isEmpty() && sentence[0].length() >= 10 && !sentence[0].matches("^(第.{1,6}[章回节卷]|Chapter).*")) opening = sentence[0];
        }
        return opening;
    }

    private static String firstSentenceWith(String text, String name) {
        for (String[] s : sentences(text)) if (s[0].contains(name)) return s[0];
        return name;
    }

    private static String window(String text, String name, int radius) {
        StringBuilder sb = new StringBuilder();
        for (int i = text.indexOf(name); i >= 0 && !name.isEmpty(); i = text.indexOf(name, i + name.length())) {
            sb.append(text, Math.max(0, i - radius), Math.min(text.length(), i + name.length() + radius)).append('\n');
        }
        return sb.toString();
    }

    static boolean cjk(String s) {
        int han = 0;
        int letters = 0;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch >= '\u4e00' && ch <= '\u9fa5') han++;
            else if (Character.isLetter(ch)) letters++;
        }
        return han > 0 && han * 4 >= letters;
    }

    /**
     * Traits, marks, clothing, places and actions are all picked by this hash. Nothing here is
     * sampled, so the same request yields the same reply every time, unlike a model reply, which
     * can vary between calls.
     */
    static int hash(String s) {
        return s.hashCode() & 0x7fffffff;
    }

    private static int occurrences(String text, String word) {
        if (word.isEmpty()) return 0;
        if (word.chars().allMatch(ch -> ch < 128)) {
            Matcher m = Pattern.compile("\\b" + Pattern.quote(word) + "\\b").matcher(text);
            int n = 0;
            while (m.find()) n++;
            return n;
        }
        return count(text, word);
    }

    private static int count(String text, String part) {
        int n = 0;
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + part.length())) n++;
        return n;
    }

    private static int firstOf(String s, String... parts) {
        int best = -1;
        for (String p : parts) {
            int at = s.indexOf(p);
            if (at >= 0 && (best < 0 || at < best)) best = at;
        }
        return best;
    }

    private static int indexOfAny(String s, String chars) {
        for (int i = 0; i < s.length(); i++) if (chars.indexOf(s.charAt(i)) >= 0) return i;
        return -1;
    }

    private static int lastIndexOfAny(String s, String chars) {
        for (int i = s.length() - 1; i >= 0; i--) if (chars.indexOf(s.charAt(i)) >= 0) return i;
        return -1;
    }

    private static int firstInt(String s, int fallback, String... regexes) {
        for (String r : regexes) {
            Matcher m = Pattern.compile(r).matcher(s);
            // Counts asked for are clamped to 1–50 here, and the default applies when no pattern
            // matches. A model reads the number as it stands in the prompt.
            if (m.find()) return Math.max(1, Math.min(50, Integer.parseInt(m.group(1))));
        }
        return fallback;
    }

    private static String after(String s, String marker) {
        int at = s.indexOf(marker);
        return at < 0 ? "" : s.substring(at + marker.length());
    }

    private static String before(String s, String marker) {
        int at = s.indexOf(marker);
        return at < 0 ? s : s.substring(0, at);
    }

    /** The body of a 【…】 section: from the line after its heading to the next blank line. */
    private static String section(String s, String heading) {
        String rest = after(s, heading);
        int nl = rest.indexOf('\n');
        return nl < 0 ? "" : before(rest.substring(nl + 1), "\n\n");
    }

    private static String firstLine(String s) {
        return before(s, "\n").trim();
    }

    private static String cut(String s, int max) {
        return s.length() <= max ? s : s.substring(0, max);
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull()) return "";
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** Message content as text: a plain string, or the text parts of a content array. */
    private static String text(JsonElement content) {
        if (content == null || content.isJsonNull()) return "";
        if (content.isJsonPrimitive()) return content.getAsString();
        StringBuilder sb = new StringBuilder();
        if (content.isJsonArray()) {
            for (JsonElement part : content.getAsJsonArray()) {
                // Parts without a text field, such as image_url parts, add nothing here, whereas a
                // vision-capable model reads them.
                if (part.isJsonObject()) sb.append(str(part.getAsJsonObject(), "text"));
            }
        }
        return sb.toString();
    }

    private static JsonArray parseArray(String s) {
        try {
            JsonElement e = JsonParser.parseString(s);
            return e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
        } catch (RuntimeException e) {
            return new JsonArray();
        }
    }

    private static JsonObject parseObject(String s) {
        try {
            JsonElement e = JsonParser.parseString(s);
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }
}
