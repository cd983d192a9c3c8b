/*
 * Stand-in for the split-info API (trading and team-up) at api.example, reached through ColgServer like the colg.cn
 * hosts: the lists /v1/render/dnf/<account_trade|team_up_anton>/<page>/<count>/<all | game_region=R,game_jobs=J
 * [,game_require=Q]> (-1 = any), the detail .../<module>/info_detail/<id>, the picture upload .../upload, and the
 * pictures it hands out. Data lives in memory, seeded in code. Contract: the project's notes on the API, section 4.
 */
package colg.stub;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import colg.stub.ColgServer.Req;
import colg.stub.ColgServer.Resp;

import static colg.stub.ColgSite.o;

public class SplitInfoSite {
    static final String API = "/v1/render/dnf/", IMG = "http://api.example/img/";
    static final String[] REGIONS = {"广东区", "北京区", "上海区", "湖北区", "安徽区", "浙江区"};
    static final String[] JOBS = {"鬼剑士", "格斗家", "神枪手", "魔法师", "圣职者"};
    static final String[] REQUIRES = {"无要求", "有门票", "高伤害"};

    static class Info {
        String module, title, summary;
        int id, region, jobs, require, price;
    }

    final List<Info> infos = new ArrayList<Info>();
    final List<Integer> uploads = new ArrayList<Integer>();
    /** While set, the lists answer a status other than ok, as the API does when it fails. */
    public volatile boolean failing;

    SplitInfoSite() {
        info("account_trade", 1, "90级红眼 史诗6件", 0, 0, 0, 1200);
        info("account_trade", 2, "85级气功 毕业装", 2, 1, 0, 800);
        info("account_trade", 3, "90级漫游 贴膜全", 2, 2, 0, 0);
        info("account_trade", 4, "90级元素 无黑历史", 1, 3, 0, 650);
        info("account_trade", 5, "86级奶妈 便宜出", 4, 4, 0, 300);
        info("account_trade", 6, "90级剑魂 多角色", 5, 0, 0, 2000);
        info("team_up_anton", 101, "安图恩 周六晚8点 缺奶", 0, 4, 1, 0);
        info("team_up_anton", 102, "安图恩 周日 来输出", 2, 0, 2, 0);
        info("team_up_anton", 103, "安图恩 新手团", 3, 1, 0, 0);
    }

    void info(String module, int id, String title, int region, int jobs, int require, int price) {
        Info i = new Info();
        i.module = module;
        i.id = id;
        i.title = title;
        i.summary = title + "，详情私聊";
        i.region = region;
        i.jobs = jobs;
        i.require = require;
        i.price = price;
        infos.add(i);
    }

    /** The request lengths of the pictures uploaded so far. */
    public synchronized List<Integer> uploads() {
        return new ArrayList<Integer>(uploads);
    }

    synchronized Resp handle(Req r) {
        if (!r.path.startsWith(API)) return new Resp("image/png", ColgSite.PNG);
        String[] p = r.path.substring(API.length()).split("/");
        if (p[0].equals("upload")) {
            String length = r.headers.get("content-length");
            uploads.add(length == null ? -1 : Integer.parseInt(length));
            return ColgSite.json(o("status", "ok", "data", o("image_main", IMG + "upload" + uploads.size() + ".png")));
        }
        if (p.length == 3 && p[1].equals("info_detail")) return ColgSite.json(detail(p[0], Integer.parseInt(p[2])));
        if (failing) return ColgSite.json(o("status", "error"));
        return ColgSite.json(list(p[0], Integer.parseInt(p[1]), Integer.parseInt(p[2]), p[3]));
    }

    JsonObject list(String module, int page, int count, String filter) {
        int region = -1, jobs = -1, require = -1;
        if (!filter.equals("all")) {
            for (String kv : filter.split(",")) {
                String[] pair = kv.split("=");
                int v = Integer.parseInt(pair[1]);
                if (pair[0].equals("game_region")) region = v;
                else if (pair[0].equals("game_jobs")) jobs = v;
                else if (pair[0].equals("game_require")) require = v;
            }
        }
        List<Info> found = new ArrayList<Info>();
        for (Info i : infos) {
            if (i.module.equals(module) && (region < 0 || i.region == region) && (jobs < 0 || i.jobs == jobs)
                    && (require < 0 || i.require == require)) found.add(i);
        }
        JsonObject items = new JsonObject();
        for (Info i : ColgSite.page(found, page, count)) {
            items.add(String.valueOf(items.size() + 1), o("title", i.title, "summary", i.summary, "image_main", IMG + i.id + ".png",
                    "creator", "alice", "game", "DNF", "game_region", REGIONS[i.region], "game_jobs", JOBS[i.jobs],
                    "price", i.price, "id", i.id));
        }
        boolean team = module.equals("team_up_anton");
        JsonObject data = o("template_info", o("data_ver", "1", "template_type", module, "template_for", "dnf",
                        "template_name", team ? "安徒恩组队" : "账号交易"),
                "template_deatil", o("info_tab_name", team ? map("大区", "职业", "要求") : map("大区", "职业"),
                        "info_tab_sequence", team ? map("game_region", "game_jobs", "game_require") : map("game_region", "game_jobs")),
                "game_region", map(REGIONS), "game_jobs", map(JOBS));
        if (team) data.add("game_require", map(REQUIRES));
        return o("status", "ok", "data", data, "info_detail", items.size() == 0 ? JsonNull.INSTANCE : items);
    }

    JsonObject detail(String module, int id) {
        for (Info i : infos) {
            if (i.module.equals(module) && i.id == id) {
                int time = (int) ColgSite.BASE - i.id * 3600;
                return o("status", "ok", "data", o("data_status", "ok", "data_status_code", 0, "info_id", i.id,
                        "info_detail_image", o("image_main", IMG + i.id + ".png"),
                        "info_simple", o("info_type_id", 1, "id_cat_1", i.region, "id_cat_2", i.jobs, "id_cat_3", i.require,
                                "info_title", i.title, "has_image", 1, "update_time", time, "publish_time", time,
                                "creator_uid", 1001, "creator_name", "alice", "info_type_name", module, "visitor", 7),
                        "info_detail_raw", o("item_count", 3, "template", o(
                                "detail_1", o("name", "大区", "value", REGIONS[i.region]),
                                "detail_2", o("name", "职业", "value", JOBS[i.jobs]),
                                "detail_3", o("name", "描述", "value", i.summary)))));
            }
        }
        return o("status", "ok", "data", o("data_status", "not_found", "data_status_code", 404));
    }

    /** A JSON object keyed "0".."n-1". */
    static JsonObject map(String... values) {
        JsonObject j = new JsonObject();
        for (int i = 0; i < values.length; i++) j.addProperty(String.valueOf(i), values[i]);
        return j;
    }
}
