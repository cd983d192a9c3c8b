/*
 * Part of the stand-in for the colg.cn servers (see ColgServer): the in-memory data of bbs.colg.cn and www.colg.cn,
 * seeded in code, and the answer of every endpoint the app calls (Discuz mobile API by module, www /api, /apiv2 and
 * /comment, checknewpm, images, APK downloads, video). Every id and count the app maps into a String is a JSON string.
 */
package colg.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import colg.stub.ColgServer.Req;
import colg.stub.ColgServer.Resp;

/**
 * Holds a small forum, news and game catalogue in memory and answers HTTP requests from it as
 * JSON, HTML, PNG, MP4 or generated APK bytes. The constructor seeds the data through the factory
 * methods lower down. These register each object in the maps and lists, and they number topics,
 * posts, notes, favorites, messages, articles and comments from counters that keep counting after
 * the seed. handle finds the caller by comparing the colg_auth cookie with the token of each user,
 * then routes by path. Forum calls go to bbs, which dispatches on the module query parameter and
 * appends unread-message and note counts to every answer it builds. Reads change state too: page 1
 * of a thread counts a view, the note list clears freshness flags, and viewing a conversation
 * marks its messages read.
 */
class ColgSite {
    static final String BBS = "http://bbs.colg.cn/", WWW = "http://www.colg.cn/";
    static final long BASE = 1464753600L; // 2016-06-01 12:00 in Beijing
    static final String LOGIN_MSG = "您需要先登录才能继续本操作";
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAD0lEQVR42mOYhwMwDC0JAE16doHOStijAAAAAElFTkSuQmCC");
    static final byte[] MP4 = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1'};

    static class User {
        int uid, credits, ext1, ext2, ext3, ext7;
        String name, password, groupid;
    }

    static class Forum {
        String fid, name, description;
        String[] types; // typeid, name, typeid, name...
    }

    static class Topic {
        int tid, displayorder, views;
        Forum forum;
        User author;
        String typeid, subject;
        long lastpost;
        boolean video;
        final List<Post> posts = new ArrayList<Post>();
    }

    static class Post {
        int pid, number;
        Topic topic;
        User author;
        long dateline;
        String message;
        final List<Object[]> comments = new ArrayList<Object[]>(); // {id, User, dateline, text}
    }

    static class Note {
        int id;
        User to, from;
        Post post;
        String idtype;
        boolean fresh;
    }

    static class Fav {
        int favid;
        User user;
        Topic topic;
        long dateline;
    }

    static class Pm {
        int pmid;
        User from, to;
        long dateline;
        String message;
        boolean read;
    }

    static class Article {
        int aid, pid;
        String title, content;
        long time;
        boolean video;
    }

    static class Comment {
        int id, aid, praise, oppose;
        User user;
        String content;
        long time;
        Comment reply;
    }

    static class Game {
        int gid, size;
        String name, description;
    }

    final List<User> users = new ArrayList<User>();
    final Map<String, Forum> forums = new LinkedHashMap<String, Forum>();
    final Map<Integer, Topic> topics = new LinkedHashMap<Integer, Topic>();
    final Map<Integer, Post> posts = new HashMap<Integer, Post>();
    final List<Note> notes = new ArrayList<Note>();
    final List<Fav> favs = new ArrayList<Fav>();
    final List<Pm> pms = new ArrayList<Pm>();
    final Map<String, Integer> plids = new HashMap<String, Integer>();
    final Map<Integer, Article> articles = new LinkedHashMap<Integer, Article>();
    final List<Comment> comments = new ArrayList<Comment>();
    final Map<Integer, Game> games = new LinkedHashMap<Integer, Game>();
    final Set<String> signs = new HashSet<String>();
    int nextTid = 5001, nextPid = 9001, nextId = 1, nextAid = 100, nextCid = 1;
    int homeAds = 3;

    ColgSite() {
        User colg = user(1, "colg", "colg123", "1", 9999, 5000, 99, 888, 365);
        User alice = user(1001, "alice", "alice123", "10", 120, 50, 3, 30, 7);
        User bob = user(1002, "bob", "bob123", "11", 860, 400, 12, 210, 25);
        Forum cafe = forum("171", "心情咖啡屋", "聊聊游戏之外的生活", new String[]{"1", "闲聊", "2", "求助", "3", "晒图"});
        forum("2", "DNF综合讨论区", "地下城与勇士综合讨论", null);
        forum("37", "鬼剑士", "鬼剑士职业讨论", null);
        forum("38", "格斗家", "格斗家职业讨论", null);

        // 5001: three pages of posts, with an image, an in-app link, a quote and post comments
        Topic hello = topic(cafe, alice, "1", "欢迎来到心情咖啡屋", 0);
        Post first = post(hello, alice, BASE, "大家好，这里是<b>心情咖啡屋</b>。<br />版规请看<a href=\"" + BBS
                + "thread-5002-1-1.html\">置顶帖</a>。<br /><img src=\"" + BBS + "data/attachment/forum/cafe.jpg\" />");
        Post second = post(hello, bob, BASE + 600, "前排支持！");
        Post third = post(hello, alice, BASE + 1200, html(quote(second) + "谢谢支持~"));
        for (int i = 4; i <= 23; i++) {
            post(hello, i % 3 == 0 ? colg : i % 2 == 0 ? bob : alice, BASE + i * 600, "第" + i + "楼：路过看看。");
        }
        first.comments.add(new Object[]{nextId++, bob, BASE + 700, "好帖，支持一下"});
        first.comments.add(new Object[]{nextId++, colg, BASE + 800, "欢迎新人"});
        second.comments.add(new Object[]{nextId++, alice, BASE + 900, "沙发！"});
        note(alice, bob, second, "post").fresh = false;
        note(bob, alice, third, "quote");
        note(alice, bob, hello.posts.get(3), "post");
        // 5002-5004: sticky threads (5002 with a video)
        Topic rules = topic(cafe, colg, "0", "【公告】心情咖啡屋版规", 3);
        rules.video = true;
        post(rules, colg, BASE - 86400, "1. 友善发言<br />2. 禁止广告<br />版规视频见下。");
        post(rules, alice, BASE - 86000, "收到！");
        post(topic(cafe, colg, "3", "【活动】晒出你的角色", 2), colg, BASE - 85000, "回帖晒出你的角色截图，有奖！");
        post(topic(cafe, colg, "0", "【置顶】新人报到帖", 1), colg, BASE - 84000, "新人请在此报到。");
        // 5005-5044 in 171, 5045-5049 in 2, 5050-5051 in 37, 5052 in 38
        for (int i = 1; i <= 40; i++) {
            Topic t = topic(cafe, i % 2 == 1 ? bob : alice, String.valueOf(1 + i % 3), "闲聊话题 #" + i, 0);
            for (int j = 0; j <= i % 4; j++) {
                post(t, j % 2 == 0 ? t.author : t.author == bob ? alice : bob, BASE - 3600 * i + 300 * j,
                        j == 0 ? "闲聊话题 #" + i + " 的正文。" : "回复 " + j);
            }
        }
        String[] other = {"2", "2", "2", "2", "2", "37", "37", "38"};
        for (int i = 0; i < other.length; i++) {
            Topic t = topic(forums.get(other[i]), i % 2 == 0 ? alice : bob, "0", forums.get(other[i]).name + "讨论 #" + (i + 1), 0);
            post(t, t.author, BASE - 7200 * (i + 1), "讨论 #" + (i + 1) + " 的正文。");
            post(t, colg, BASE - 7200 * (i + 1) + 600, "已阅。");
        }
        // 5053 in 38: by carol, whose group (12) module=usergroups does not list
        User carol = user(1003, "carol", "carol123", "12", 300, 100, 5, 60, 10);
        post(topic(forums.get("38"), carol, "0", "格斗家新人报到", 0), carol, BASE - 1800, "刚转职格斗家，请多指教。");
        fav(alice, rules, BASE + 100);
        fav(bob, hello, BASE + 200);

        // PMs: 13 between alice and bob (the last one unread by alice), 1 from colg to alice
        pm(colg, alice, BASE - 86400, "欢迎加入COLG！").read = true;
        for (int i = 0; i < 13; i++) {
            pm(i % 2 == 0 ? bob : alice, i % 2 == 0 ? alice : bob, BASE + i * 300, "第" + (i + 1) + "条私信").read = i < 12;
        }

        // articles: 100-111 headlines (pid 1), 112-136 news (pid 2), 137-139 events (pid 3, the older app's 活动); 100 has a video and 23 comments
        String[] heads = {"DNF国服新版本前瞻", "次元回廊攻略汇总", "春节礼包内容曝光", "新职业技能一览"};
        for (int i = 0; i < 12; i++) article(1, i < heads.length ? heads[i] : "头条新闻 #" + (i + 1), BASE - i * 7200);
        for (int i = 0; i < 25; i++) article(2, "游戏资讯 #" + (i + 1), BASE - 3600 - i * 7200);
        for (int i = 0; i < 3; i++) article(3, "活动 #" + (i + 1), BASE - 1800 - i * 7200);
        articles.get(100).video = true;
        Comment c1 = null;
        for (int i = 0; i < 23; i++) {
            Comment c = comment(100, i % 2 == 0 ? alice : bob, "评论 #" + (i + 1), BASE + i * 60, i == 5 ? c1 : null);
            c.praise = i * 7 % 11;
            c.oppose = i % 3;
            if (i == 0) c1 = c;
        }
        comment(101, bob, "期待！", BASE + 60, null);
        comment(101, alice, "同期待", BASE + 120, null);
        comment(102, alice, esc("好评<img src=\"" + WWW + "uploads/smiley/1.png\" />"), BASE + 60, null); // comment HTML comes escaped

        game(1, "DNF助手", "随时随地查看角色、装备与资讯。", 1572864);
        game(2, "COLG工具箱", "装备模拟、伤害计算、副本攻略。", 2621440);
        game(3, "地下城与勇士", "经典横版格斗网游。", 3145728);
        comment(1, bob, "很好用", BASE + 60, null);
        comment(1, alice, "下载速度很快", BASE + 120, null);
        comment(1, colg, "欢迎反馈", BASE + 180, null);
    }

    // ---------------------------------------------------------------- routing

    Resp handle(Req r) {
        String p = r.path;
        User u = user(r);
        if (p.equals("/api/mobile/index.php")) return r.q("module").equals("login") ? login(r) : json(bbs(r, u));
        if (p.equals("/home.php")) return new Resp("text/html; charset=utf-8", "<html><body>ok</body></html>".getBytes(StandardCharsets.UTF_8));
        if (p.startsWith("/api/") || p.startsWith("/apiv2/") || p.startsWith("/comment/")) return json(www(r, u));
        if (p.endsWith(".apk")) return apk(r);
        if (p.endsWith(".mp4")) return new Resp("video/mp4", MP4);
        // Every path not matched above gets the same PNG, whatever its extension. Nothing here
        // answers not found, as a real web server would for a missing file.
        return new Resp("image/png", PNG);
    }

    static Resp json(JsonObject o) {
        return new Resp("application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- bbs.colg.cn

    Resp login(Req r) {
        if (r.q("action").equals("logout")) {
            Resp resp = json(o("error_code", 0, "error_msg", ""));
            resp.headers.add("Set-Cookie: colg_auth=deleted; Max-Age=0; path=/");
            return resp;
        }
        User u = byName(r.f("username"));
        if (u == null || !u.password.equals(r.f("password"))) {
            return json(o("error_code", u == null ? 4 : 7, "error_msg", u == null ? "用户不存在" : "密码错误",
                    "Message", o("messageval", "login_invalid", "messagestr", "登录失败")));
        }
        Resp resp = json(o("Version", "4", "Charset", "UTF-8", "error_code", 0, "error_msg", "",
                "Variables", o("auth", token(u), "member_uid", s(u.uid), "member_username", u.name, "formhash", formhash(u)),
                "Message", o("messageval", "login_succeed", "messagestr", "欢迎您回来，" + u.name),
                "data", o("uid", s(u.uid), "username", u.name, "groupid", u.groupid)));
        resp.headers.add("Set-Cookie: colg_auth=" + token(u) + "; path=/");
        resp.headers.add("Set-Cookie: colg_saltkey=" + hash("salt" + u.uid, 8) + "; path=/");
        return resp;
    }

    JsonObject bbs(Req r, User u) {
        JsonObject v = o("formhash", formhash(u), "member_uid", u == null ? "0" : s(u.uid), "member_username", u == null ? "" : u.name,
                "member_avatar", avatar(u), "groupid", u == null ? "7" : u.groupid, "readaccess", u == null ? "1" : "10");
        JsonObject res = o("Version", "4", "Charset", "UTF-8", "Variables", v);
        String m = r.q("module");
        if (m.equals("credit")) {
            v.add("credits", o("title", "积分", "value", s(u == null ? 0 : u.credits)));
            int[] ext = u == null ? new int[4] : new int[]{u.ext1, u.ext2, u.ext3, u.ext7};
            String[] titles = {"可用积分", "威望", "水滴", "", "", "", "存在感", ""};
            for (int i = 1; i <= 8; i++) {
                int value = i <= 3 ? ext[i - 1] : i == 7 ? ext[3] : 0;
                v.add("extcredit" + i, o("title", titles[i - 1], "value", s(value)));
            }
        } else if (m.equals("mobilesign")) {
            if (u == null) msg(res, "to_login", LOGIN_MSG);
            else if (signs.add(u.uid + ":" + fmt(now(), "yyyyMMdd"))) msg(res, "sign_succeed", "签到成功");
            else msg(res, "sign_already", "已进行过签到");
        } else if (m.equals("usergroups")) {
            v.add("usergroups", o("1", o("grouptitle", "管理员"), "7", o("grouptitle", "游客"),
                    "10", o("grouptitle", "新手上路"), "11", o("grouptitle", "注册会员")));
        } else if (m.equals("forumindexcustom")) {
            v.add("catlist", a(o("fid", "1", "name", "DNF综合", "forums", a("171", "2")),
                    o("fid", "3", "name", "职业讨论", "forums", a("37", "38"))));
            JsonArray list = new JsonArray();
            for (Forum f : forums.values()) {
                JsonObject j = forumJson(f);
                j.addProperty("description", f.description);
                j.addProperty("icon", f.fid + ".png");
                j.add("sublist", new JsonArray());
                list.add(j);
            }
            v.add("forumlist", list);
        } else if (m.equals("forumdisplay")) {
            forumdisplay(r, res, v);
        } else if (m.equals("viewthread")) {
            viewthread(r, res, v);
        } else if (m.equals("newthread") || m.equals("sendreply") || m.equals("sendpm")) {
            if (u == null) msg(res, "to_login", LOGIN_MSG);
            else if (!formhashOk(r.f("formhash"))) msg(res, "submit_invalid", "抱歉，您的请求来路不正确或表单验证串不符，无法提交");
            else if (m.equals("newthread")) newthread(r, u, res, v);
            else if (m.equals("sendreply")) sendreply(r, u, res, v);
            else sendpm(r, u, res, v);
        } else if (m.equals("favthread")) {
            Topic t = topics.get(toInt(r.q("id")));
            JsonObject message = null;
            for (Fav f : favs) {
                if (u != null && f.user == u && f.topic == t) message = o("messageval", "favorite_repeat", "messagestr", "抱歉，您已收藏，请勿重复收藏");
            }
            if (u == null) message = o("messageval", "to_login", "messagestr", LOGIN_MSG);
            else if (t == null) message = o("messageval", "thread_nonexistence", "messagestr", "抱歉，指定的主题不存在或已被删除或正在被审核");
            else if (!formhashOk(r.f("formhash"))) message = o("messageval", "submit_invalid", "messagestr", "抱歉，您的请求来路不正确或表单验证串不符，无法提交");
            if (message == null) {
                v.addProperty("favid", s(fav(u, t, now()).favid));
                message = o("messageval", "favorite_do_success", "messagestr", "信息收藏成功");
            }
            v.add("Message", message);
            res.add("Message", message);
        } else if (m.equals("myfavthread")) {
            JsonArray list = new JsonArray();
            for (int i = favs.size() - 1; i >= 0; i--) {
                Fav f = favs.get(i);
                if (f.user != u || u == null) continue;
                list.add(o("favid", s(f.favid), "uid", s(u.uid), "id", s(f.topic.tid), "idtype", "tid", "spaceuid", "0",
                        "title", f.topic.subject, "description", "", "author", f.topic.author.name,
                        "dateline", s(f.dateline), "url", "forum.php?mod=viewthread&tid=" + f.topic.tid));
            }
            v.addProperty("count", s(list.size()));
            v.add("list", list);
        } else if (m.equals("mynotelist")) {
            JsonArray list = new JsonArray();
            for (int i = notes.size() - 1; i >= 0; i--) {
                Note n = notes.get(i);
                if (n.to != u || u == null) continue;
                Topic t = n.post.topic;
                list.add(o("id", s(n.id), "uid", s(u.uid), "type", "post", "new", n.fresh ? "1" : "0",
                        "authorid", s(n.from.uid), "author", n.from.name, "dateline", s(n.post.dateline),
                        "note", n.from.name + (n.idtype.equals("quote") ? " 引用了您的帖子 " : " 回复了您的帖子 ")
                                + "<a href=\"" + BBS + "thread-" + t.tid + "-1-1.html\">" + t.subject + "</a>",
                        "from_id", s(t.tid), "from_idtype", n.idtype, "from_num", "1",
                        "notevar", o("tid", s(t.tid), "pid", s(n.post.pid), "subject", t.subject,
                                "actoruid", s(n.from.uid), "actorusername", n.from.name)));
                n.fresh = false;
            }
            v.addProperty("count", s(list.size()));
            v.addProperty("perpage", "10");
            v.add("list", list);
        } else if (m.equals("findpost")) {
            Post p = posts.get(toInt(r.q("pid")));
            if (p == null) msg(res, "post_nonexistence", "抱歉，指定的帖子不存在");
            else v.add("post", o("tid", s(p.topic.tid), "pid", s(p.pid), "position", s(p.number)));
        } else if (m.equals("mypm")) {
            mypm(r, u, v);
        } else {
            msg(res, "undefined_action", "未定义操作");
        }
        v.add("notice", notice(u));
        return res;
    }

    void forumdisplay(Req r, JsonObject res, JsonObject v) {
        Forum f = forums.get(r.q("fid"));
        if (f == null) {
            msg(res, "forum_nonexistence", "抱歉，指定的版块不存在");
            return;
        }
        List<Topic> list = new ArrayList<Topic>();
        for (Topic t : topics.values()) if (t.forum == f) list.add(t);
        Collections.sort(list, new Comparator<Topic>() {
            public int compare(Topic a, Topic b) {
                return a.displayorder != b.displayorder ? b.displayorder - a.displayorder : Long.compare(b.lastpost, a.lastpost);
            }
        });
        int page = Math.max(1, toInt(r.q("page")));
        JsonArray rows = new JsonArray();
        for (Topic t : page(list, page, 20)) {
            Post first = t.posts.get(0);
            rows.add(o("tid", s(t.tid), "typeid", t.typeid, "author", t.author.name, "subject", t.subject,
                    "dateline", fmt(first.dateline, null), "lastpost", fmt(t.lastpost, null), "replies", s(t.posts.size() - 1),
                    "displayorder", s(t.displayorder), "digest", "0", "message", cut(strip(first.message), 100)));
        }
        v.add("forum", forumJson(f));
        if (f.types != null) v.add("threadtypes", o("types", o((Object[]) f.types)));
        v.add("forum_threadlist", rows);
    }

    void viewthread(Req r, JsonObject res, JsonObject v) {
        Topic t = topics.get(toInt(r.q("tid")));
        if (t == null) {
            msg(res, "thread_nonexistence", "抱歉，指定的主题不存在或已被删除或正在被审核");
            return;
        }
        int size = t.posts.size(), pages = (size + 9) / 10;
        int page = Math.min(Math.max(1, toInt(r.q("page"))), pages);
        if (page == 1) t.views++;
        v.add("thread", o("tid", s(t.tid), "fid", t.forum.fid, "typeid", t.typeid, "subject", t.subject,
                "author", t.author.name, "authorid", s(t.author.uid), "replies", s(size - 1), "allreplies", s(size - 1),
                "views", s(t.views), "dateline", s(t.posts.get(0).dateline), "lastpost", s(t.lastpost),
                "displayorder", s(t.displayorder), "digest", "0"));
        v.add("app_video", t.video ? o("on", "1", "v", a(video(t.subject))) : o("on", "0"));
        JsonArray list = new JsonArray();
        JsonObject counts = new JsonObject(), remarks = new JsonObject();
        for (Post p : page(t.posts, page, 10)) {
            list.add(o("pid", s(p.pid), "tid", s(t.tid), "first", p.number == 1 ? "1" : "0", "number", s(p.number),
                    "author", p.author.name, "authorid", s(p.author.uid), "username", p.author.name, "groupid", p.author.groupid,
                    "adminid", p.author.groupid.equals("1") ? "1" : "0", "memberstatus", "0", "anonymous", "0", "attachment", "0",
                    "status", "0", "dateline", fmt(p.dateline, null), "dbdateline", s(p.dateline), "message", p.message,
                    "authoravatar", avatar(p.author)));
            if (p.comments.isEmpty()) continue;
            JsonArray array = new JsonArray();
            for (Object[] c : p.comments) {
                User cu = (User) c[1];
                array.add(o("id", s((Integer) c[0]), "tid", s(t.tid), "pid", s(p.pid), "author", cu.name, "authorid", s(cu.uid),
                        "dateline", fmt((Long) c[2], null), "comment", c[3], "avatar", avatar(cu)));
            }
            counts.addProperty(s(p.pid), s(array.size()));
            remarks.add(s(p.pid), array);
        }
        v.add("postlist", list);
        v.add("commentcount", counts);
        v.add("comments", remarks);
    }

    void newthread(Req r, User u, JsonObject res, JsonObject v) {
        Forum f = forums.get(r.q("fid"));
        String subject = r.f("subject").trim(), message = r.f("message").trim(), typeid = "0";
        for (int i = 0; f != null && f.types != null && i < f.types.length; i += 2) {
            if (f.types[i].equals(r.f("typeid"))) typeid = f.types[i];
        }
        if (f == null) msg(res, "forum_nonexistence", "抱歉，指定的版块不存在");
        else if (subject.isEmpty() || message.isEmpty()) msg(res, "post_sm_isnull", "抱歉，您尚未输入标题或内容");
        else if (subject.length() > 80) msg(res, "post_subject_toolong", "抱歉，您的标题超过 80 个字符");
        else {
            Topic t = topic(f, u, typeid, subject, 0);
            Post p = post(t, u, now(), html(message));
            v.addProperty("tid", s(t.tid));
            v.addProperty("pid", s(p.pid));
            msg(res, "post_newthread_succeed", "非常感谢，您的主题已发布");
        }
    }

    void sendreply(Req r, User u, JsonObject res, JsonObject v) {
        Topic t = topics.get(toInt(r.q("tid")));
        String message = r.f("message").trim();
        if (t == null) msg(res, "thread_nonexistence", "抱歉，指定的主题不存在或已被删除或正在被审核");
        else if (message.isEmpty()) msg(res, "post_sm_isnull", "抱歉，您尚未输入内容");
        else {
            Post quoted = posts.get(toInt(r.q("repquote").isEmpty() ? r.f("reppid") : r.q("repquote")));
            Post p = post(t, u, now(), html(message));
            if (t.author != u) note(t.author, u, p, "post");
            if (quoted != null && quoted.author != u && quoted.author != t.author) note(quoted.author, u, p, "quote");
            v.addProperty("tid", s(t.tid));
            v.addProperty("pid", s(p.pid));
            msg(res, "post_reply_succeed", "非常感谢，回复发布成功");
        }
    }

    void sendpm(Req r, User u, JsonObject res, JsonObject v) {
        User to = byName(r.f("username"));
        String message = r.f("message").trim();
        if (to == null) msg(res, "message_can_not_send_2", "用户不存在");
        else if (message.isEmpty()) msg(res, "message_can_not_send_1", "请输入消息内容");
        else {
            v.addProperty("pmid", s(pm(u, to, now(), html(message)).pmid));
            msg(res, "do_success", "操作成功");
        }
    }

    void mypm(Req r, User u, JsonObject v) {
        JsonArray list = new JsonArray();
        if (r.q("subop").equals("view")) {
            User other = byUid(toInt(r.q("touid")));
            List<Pm> conv = new ArrayList<Pm>();
            for (Pm m : pms) {
                if (u != null && (m.from == u && m.to == other || m.from == other && m.to == u)) conv.add(m);
            }
            // pages anchored at the newest message: the last page holds the newest 10, page 1 the oldest rest
            int per = 10, n = conv.size(), max = Math.max(1, (n + per - 1) / per), page = toInt(r.q("page"));
            if (page < 1 || page > max) page = max;
            int end = n - per * (max - page);
            for (Pm m : conv.subList(Math.max(0, end - per), end)) {
                list.add(o("pmid", s(m.pmid), "plid", plid(m), "msgfrom", m.from.name, "msgfromid", s(m.from.uid),
                        "msgfromid_avatar", avatar(m.from), "touid", s(m.to.uid), "touid_avatar", avatar(m.to),
                        "subject", "", "message", m.message, "vdateline", fmt(m.dateline, null)));
            }
            for (Pm m : conv) if (m.to == u) m.read = true;
            v.addProperty("count", s(n));
            v.addProperty("perpage", s(per));
            v.addProperty("page", s(page));
        } else {
            Map<User, Pm> last = new LinkedHashMap<User, Pm>();
            Set<User> unread = new HashSet<User>();
            for (Pm m : pms) {
                if (u == null || m.from != u && m.to != u) continue;
                User other = m.from == u ? m.to : m.from;
                last.remove(other);
                last.put(other, m);
                if (m.to == u && !m.read) unread.add(other);
            }
            List<User> partners = new ArrayList<User>(last.keySet());
            Collections.reverse(partners);
            for (User other : partners) {
                Pm m = last.get(other);
                list.add(o("plid", plid(m), "pmid", s(m.pmid), "isnew", unread.contains(other) ? "1" : "0",
                        "msgfrom", m.from.name, "msgfromid", s(m.from.uid), "msgfromid_avatar", avatar(m.from),
                        "touid", s(other.uid), "tousername", other.name, "touid_avatar", avatar(other),
                        "subject", strip(m.message), "message", m.message, "vdateline", fmt(m.dateline, null)));
            }
            v.addProperty("count", s(list.size()));
            v.addProperty("perpage", "15");
        }
        v.add("list", list);
    }

    JsonObject forumJson(Forum f) {
        int threads = 0, total = 0, today = 0;
        for (Topic t : topics.values()) {
            if (t.forum != f) continue;
            threads++;
            total += t.posts.size();
            for (Post p : t.posts) if (fmt(p.dateline, "yyyyMMdd").equals(fmt(now(), "yyyyMMdd"))) today++;
        }
        return o("fid", f.fid, "name", f.name, "threads", s(threads), "posts", s(total), "todayposts", s(today));
    }

    JsonObject notice(User u) {
        int pm = 0, prompt = 0;
        for (Pm m : pms) if (u != null && m.to == u && !m.read) pm++;
        for (Note n : notes) if (u != null && n.to == u && n.fresh) prompt++;
        return o("newpush", "0", "newpm", s(pm), "newprompt", s(prompt), "newmypost", "0");
    }

    static JsonObject msg(JsonObject res, String val, String str) {
        res.add("Message", o("messageval", val, "messagestr", str));
        return res;
    }

    // ---------------------------------------------------------------- www.colg.cn

    JsonObject www(Req r, User u) {
        String p = r.path;
        if (p.equals("/api/index")) {
            return rev(a(o("label", "首页", "url", WWW + "api/home"),
                    o("label", "头条", "url", WWW + "api/newslist?pid=1&page=1"),
                    o("label", "活动", "url", WWW + "apiv2/activity"),
                    o("label", "资讯", "url", WWW + "api/newslist?pid=2&page=1"),
                    o("label", "全部", "url", WWW + "api/newslist?pid=-1&page=1")));
        } else if (p.equals("/apiv2/home")) {
            JsonArray keywords = new JsonArray(), hot = new JsonArray(), threads = new JsonArray();
            String[] colors = {"#3F51B5", "#FF9800", "#4CAF50", "#E91E63"};
            for (int i = 0; i < 4; i++) keywords.add(homeArticle(articles.get(101 + i), colors[i]));
            for (int i = 0; i < 5; i++) hot.add(homeArticle(articles.get(112 + i), "#000000"));
            for (int tid : new int[]{5001, 5003, 5005, 5006}) {
                Topic t = topics.get(tid);
                threads.add(o("cover_url", BBS + "data/attachment/cover/" + tid + ".jpg", "thread_id", s(tid), "subject", t.subject,
                        "authorid", s(t.author.uid), "author", t.author.name, "replies", s(t.posts.size() - 1),
                        "remark", cut(strip(t.posts.get(0).message), 40), "create_time", s(t.posts.get(0).dateline),
                        "dateline", s(t.posts.get(0).dateline)));
            }
            JsonArray ads = a(ad("新版本前瞻", WWW + "index/detail/100"), ad("心情咖啡屋欢迎你", BBS + "thread-5001-1-1.html"),
                    ad("官方活动", "http://dnf.qq.com/"));
            while (ads.size() > homeAds) ads.remove(homeAds);
            return o("kind", a("专题", "关键词", "热点要闻"), "ad", ads,
                    "ad1", ad("晒出你的角色", BBS + "thread-5003-1-1.html"), "ad2", ad("次元回廊攻略", WWW + "index/detail/101"),
                    "DATA", a(a(homeArticle(articles.get(100), "#3F51B5")), keywords, hot), "threads", threads);
        } else if (p.equals("/apiv2/activity")) {
            String[][] events = {{"晒角色赢周边", BBS + "thread-5003-1-1.html", "COLG周边", "5"},
                    {"新版本签到", "http://dnf.qq.com/act/sign.htm", "稀有装扮", "12"},
                    {"攻略征集", BBS + "thread-5004-1-1.html", "积分500", "20"},
                    {"回归有礼", "http://dnf.qq.com/act/back.htm", "成长礼包", "30"}};
            JsonArray list = new JsonArray();
            for (int i = 0; i < events.length; i++) {
                String[] e = events[i];
                list.add(o("url", e[1], "cover_image", WWW + "uploads/event/" + (i + 1) + ".jpg", "title", e[0] + "活动",
                        "short_title", e[0], "awards", e[2], "remark", e[0] + "，参与即有机会获得" + e[2],
                        "create_time", fmt(BASE, "yyyy-MM-dd"), "end_time", fmt(BASE + 86400L * toInt(e[3]), "yyyy-MM-dd"),
                        "residual_days", e[3], "game_name", "地下城与勇士"));
            }
            return rev(list);
        } else if (p.equals("/api/newslist")) {
            int pid = toInt(r.q("pid")), page = Math.max(1, toInt(r.q("page")));
            if (pid != 1 && pid != 2 && pid != 3 && pid != -1) return err("2", "栏目不存在");
            List<Article> list = new ArrayList<Article>();
            for (Article x : articles.values()) if (pid == -1 || x.pid == pid) list.add(x);
            Collections.sort(list, new Comparator<Article>() {
                public int compare(Article a, Article b) {
                    return Long.compare(b.time, a.time);
                }
            });
            JsonArray rows = new JsonArray();
            for (Article x : page(list, page, 10)) {
                rows.add(o("article_id", s(x.aid), "title", x.title, "comment_nums", commentsOf(x.aid).size(),
                        "date", fmt(x.time, "yyyy-MM-dd"), "image", image(x), "create_time", s(x.time)));
            }
            return o("REV", true, "DATA", rows, "INFO", o("curr_page", page, "page_count", (list.size() + 9) / 10));
        } else if (p.equals("/api/detail")) {
            Article x = articles.get(toInt(r.q("aid")));
            if (x == null) return err("404", "文章不存在或已被删除");
            JsonObject d = o("article_id", s(x.aid), "title", x.title, "remark", "摘要：" + x.title, "image", image(x),
                    "content", x.content, "create_time", fmt(x.time, "yyyy-MM-dd HH:mm"), "url", WWW + "index/detail/" + x.aid,
                    "tags", "DNF", "author_info", o("uid", "1", "username", "COLG编辑", "groupid", "1", "grouptitle", "编辑",
                            "credits", "0", "posts", "0", "threads", "0", "headimage", avatar(users.get(0))));
            if (x.video) d.add("app_video", o("on", "1", "v", a(video(x.title))));
            return rev(d);
        } else if (p.equals("/comment/list")) {
            List<Comment> list = commentsOf(toInt(r.q("aid")));
            if (list.isEmpty()) return err("1", "暂无评论");
            if (r.q("order").equals("hot")) {
                Collections.sort(list, new Comparator<Comment>() {
                    public int compare(Comment a, Comment b) {
                        return b.praise - a.praise;
                    }
                });
            }
            int count = toInt(r.q("count")) > 0 ? toInt(r.q("count")) : 10, page = Math.max(1, toInt(r.q("page")));
            JsonArray rows = new JsonArray();
            for (Comment c : page(list, page, count)) {
                rows.add(o("id", s(c.id), "uid", c.user.uid, "username", c.user.name, "headimage", avatar(c.user),
                        "content", c.content, "praise", c.praise, "oppose", c.oppose, "create_time", fmt(c.time, "yyyy-MM-dd HH:mm"),
                        "reply_uid", c.reply == null ? 0 : c.reply.user.uid, "reply_username", c.reply == null ? "" : c.reply.user.name,
                        "reply_content", c.reply == null ? "" : c.reply.content,
                        "reply_create_time", c.reply == null ? "" : fmt(c.reply.time, "yyyy-MM-dd HH:mm")));
            }
            return o("REV", true, "COUNT", list.size(), "DATA", rows);
        } else if (p.equals("/comment/add")) {
            int aid = toInt(r.q("aid"));
            String content = r.q("content").trim();
            if (u == null) return err("401", "请先登录");
            if (!articles.containsKey(aid) && !games.containsKey(aid)) return err("404", "文章不存在或已被删除");
            if (content.isEmpty()) return err("3", "评论内容不能为空");
            Comment c = comment(aid, u, esc(content), now(), commentById(toInt(r.q("rid"))));
            u.credits += 2;
            return o("REV", true, "MSG", "评论成功", "score_val", 2, "DATA", o("id", s(c.id)));
        } else if (p.equals("/comment/praise")) {
            Comment c = commentById(toInt(r.q("cid")));
            if (c == null) return err("404", "评论不存在");
            if (r.q("praise").equals("-1")) c.oppose++;
            else c.praise++;
            return o("REV", true, "MSG", "评论成功");
        } else if (p.equals("/api/gamelist")) {
            JsonArray list = new JsonArray();
            for (Game g : games.values()) {
                list.add(o("game_id", s(g.gid), "name", g.name, "icon_big_url", WWW + "uploads/game/" + g.gid + "/icon.png",
                        "head_image_url", WWW + "uploads/game/" + g.gid + "/head.jpg", "file_size", s(g.size),
                        "download_url", WWW + "download/game" + g.gid + ".apk", "url", WWW + "game/" + g.gid));
            }
            return rev(list);
        } else if (p.equals("/api/gameinfo") || p.equals("/api/album")) {
            Game g = games.get(toInt(r.q("gid")));
            if (g == null) return err("404", "游戏不存在");
            if (p.equals("/api/album")) {
                JsonArray list = new JsonArray();
                for (int i = 1; i <= 4; i++) list.add(new JsonPrimitive(WWW + "uploads/game/" + g.gid + "/shot" + i + ".jpg"));
                return rev(list);
            }
            return rev(o("id", s(g.gid), "icon_big_url", WWW + "uploads/game/" + g.gid + "/icon.png", "name", g.name,
                    "description", g.description, "file_size", s(g.size), "download_url", WWW + "download/game" + g.gid + ".apk",
                    "url", WWW + "game/" + g.gid));
        }
        return err("404", "接口不存在");
    }

    JsonObject homeArticle(Article x, String color) {
        return o("article_id", x.aid, "type", 1, "title", x.title, "image_url", image(x), "create_time", s(x.time),
                "color", color, "comment_nums", s(commentsOf(x.aid).size()), "remark", "摘要：" + x.title,
                "url", WWW + "index/detail/" + x.aid);
    }

    static JsonObject ad(String title, String url) {
        return o("image_url", WWW + "uploads/ad/" + Math.abs(title.hashCode()) + ".jpg", "title", title, "sub_title", "", "type", "1", "url", url);
    }

    static JsonObject video(String title) {
        return o("vid", "1", "type", "mp4", "vandor", "colg", "cover_image", WWW + "uploads/video/cover.jpg",
                "raw_url", WWW + "video/demo.mp4", "web_url", WWW + "video/demo.html", "title", title);
    }

    static JsonObject rev(JsonElement data) {
        return o("REV", true, "DATA", data);
    }

    static JsonObject err(String no, String message) {
        return o("REV", false, "MSG", message, "ERROR", o("NO", no, "MSG", message));
    }

    /** The APK of a game: its file_size bytes, with Range support. */
    Resp apk(Req r) {
        Game g = games.get(toInt(r.path.replaceAll("\\D", "")));
        if (g == null) {
            Resp resp = new Resp("text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            resp.status = 404;
            return resp;
        }
        String range = r.headers.get("range");
        int from = 0, to = g.size - 1;
        if (range != null && range.startsWith("bytes=")) {
            String[] ft = range.substring(6).split("-", -1);
            from = toInt(ft[0]);
            if (!ft[1].trim().isEmpty()) to = Math.min(to, toInt(ft[1]));
        }
        byte[] body = new byte[Math.max(0, to - from + 1)];
        // Fills the requested range with a byte pattern computed from the absolute offset and gid
        // instead of file contents, so the same offset always yields the same byte across ranged
        // requests. The result is not an installable package archive.
        for (int i = 0; i < body.length; i++) body[i] = (byte) ((from + i) * 7 + g.gid);
        Resp resp = new Resp("application/vnd.android.package-archive", body);
        resp.headers.add("Accept-Ranges: bytes");
        if (range != null) {
            resp.status = from > to ? 416 : 206;
            resp.headers.add("Content-Range: bytes " + (from > to ? "*" : from + "-" + to) + "/" + g.size);
        }
        return resp;
    }

    // ---------------------------------------------------------------- data

    User user(int uid, String name, String password, String groupid, int credits, int ext1, int ext2, int ext3, int ext7) {
        User u = new User();
        u.uid = uid;
        u.name = name;
        u.password = password;
        u.groupid = groupid;
        u.credits = credits;
        u.ext1 = ext1;
        u.ext2 = ext2;
        u.ext3 = ext3;
        u.ext7 = ext7;
        users.add(u);
        return u;
    }

    Forum forum(String fid, String name, String description, String[] types) {
        Forum f = new Forum();
        f.fid = fid;
        f.name = name;
        f.description = description;
        f.types = types;
        forums.put(fid, f);
        return f;
    }

    Topic topic(Forum f, User author, String typeid, String subject, int displayorder) {
        Topic t = new Topic();
        t.tid = nextTid++;
        t.forum = f;
        t.author = author;
        t.typeid = typeid;
        t.subject = subject;
        t.displayorder = displayorder;
        topics.put(t.tid, t);
        return t;
    }

    Post post(Topic t, User author, long dateline, String message) {
        Post p = new Post();
        p.pid = nextPid++;
        p.topic = t;
        p.author = author;
        p.dateline = dateline;
        p.message = message;
        t.posts.add(p);
        p.number = t.posts.size();
        t.lastpost = dateline;
        posts.put(p.pid, p);
        return p;
    }

    Note note(User to, User from, Post post, String idtype) {
        Note n = new Note();
        n.id = nextId++;
        n.to = to;
        n.from = from;
        n.post = post;
        n.idtype = idtype;
        n.fresh = true;
        notes.add(n);
        return n;
    }

    Fav fav(User u, Topic t, long dateline) {
        Fav f = new Fav();
        f.favid = nextId++;
        f.user = u;
        f.topic = t;
        f.dateline = dateline;
        favs.add(f);
        return f;
    }

    Pm pm(User from, User to, long dateline, String message) {
        Pm m = new Pm();
        m.pmid = nextId++;
        m.from = from;
        m.to = to;
        m.dateline = dateline;
        m.message = message;
        pms.add(m);
        return m;
    }

    String plid(Pm m) {
        String key = Math.min(m.from.uid, m.to.uid) + "-" + Math.max(m.from.uid, m.to.uid);
        if (!plids.containsKey(key)) plids.put(key, plids.size() + 1);
        return s(plids.get(key));
    }

    void article(int pid, String title, long time) {
        Article x = new Article();
        x.aid = nextAid++;
        x.pid = pid;
        x.title = title;
        x.time = time;
        x.content = "<p>" + title + "</p><p>正文内容，详见官网公告。</p><p><img src=\"" + WWW + "uploads/article/" + x.aid + "/1.jpg\" /></p>";
        articles.put(x.aid, x);
    }

    Comment comment(int aid, User u, String content, long time, Comment reply) {
        Comment c = new Comment();
        c.id = nextCid++;
        c.aid = aid;
        c.user = u;
        c.content = content;
        c.time = time;
        c.reply = reply;
        comments.add(c);
        return c;
    }

    /** Comments of an article or game, newest first. */
    List<Comment> commentsOf(int aid) {
        List<Comment> list = new ArrayList<Comment>();
        for (int i = comments.size() - 1; i >= 0; i--) if (comments.get(i).aid == aid) list.add(comments.get(i));
        return list;
    }

    Comment commentById(int id) {
        for (Comment c : comments) if (c.id == id) return c;
        return null;
    }

    void game(int gid, String name, String description, int size) {
        Game g = new Game();
        g.gid = gid;
        g.name = name;
        g.description = description;
        g.size = size;
        games.put(gid, g);
    }

    User user(Req r) {
        String token = r.cookie("colg_auth");
        for (User u : users) if (token(u).equals(token)) return u;
        return null;
    }

    User byName(String name) {
        for (User u : users) if (u.name.equals(name)) return u;
        return null;
    }

    User byUid(int uid) {
        for (User u : users) if (u.uid == uid) return u;
        return null;
    }

    /** Stable across restarts: uid and a hash of uid and password. */
    static String token(User u) {
        return u.uid + "." + hash("auth:" + u.uid + ":" + u.password, 16);
    }

    static String formhash(User u) {
        return hash("formhash:" + (u == null ? 0 : u.uid), 8);
    }

    /** Lenient: a guest's formhash or any user's. */
    boolean formhashOk(String h) {
        if (h.equals(formhash(null))) return true;
        for (User u : users) if (h.equals(formhash(u))) return true;
        return false;
    }

    static String avatar(User u) {
        return u == null ? BBS + "uc_server/images/noavatar_middle.gif" : BBS + "uc_server/avatar.php?uid=" + u.uid + "&size=middle";
    }

    static String image(Article x) {
        return WWW + "uploads/article/" + x.aid + ".jpg";
    }

    static String quote(Post p) {
        return "[quote]" + p.author.name + " 发表于 " + fmt(p.dateline, null) + " \n" + cut(strip(p.message), 20) + "[/quote]";
    }

    /** Posted text to the HTML the API returns: escaped, [quote] as the reply_wrap div, line breaks. */
    static String html(String text) {
        return esc(text).replaceAll("(?s)\\[quote\\](.*?)\\[/quote\\]", "<div class=\"reply_wrap\">$1</div>")
                .replace("\r\n", "<br />").replace("\n", "<br />");
    }

    static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static String strip(String html) {
        return html.replaceAll("<[^>]+>", "");
    }

    static String cut(String s, int n) {
        return s.length() > n ? s.substring(0, n) : s;
    }

    static String hash(String s, int n) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.substring(0, n);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** Beijing time; pattern null = the forum's "2016-6-1 12:00". */
    static String fmt(long secs, String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern == null ? "yyyy-M-d HH:mm" : pattern);
        f.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        return f.format(new Date(secs * 1000));
    }

    /** Page `page` (from 1) of `per` items; empty past the end. */
    static <T> List<T> page(List<T> list, int page, int per) {
        return list.subList(Math.min(list.size(), (page - 1) * per), Math.min(list.size(), page * per));
    }

    static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String s(long n) {
        return String.valueOf(n);
    }

    /** A JSON object from key, value pairs: a String stays a JSON string, a Number a JSON number. */
    static JsonObject o(Object... kv) {
        JsonObject j = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) j.add((String) kv[i], el(kv[i + 1]));
        return j;
    }

    static JsonArray a(Object... items) {
        JsonArray j = new JsonArray();
        for (Object item : items) j.add(el(item));
        return j;
    }

    static JsonElement el(Object v) {
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        return new JsonPrimitive(String.valueOf(v));
    }
}
