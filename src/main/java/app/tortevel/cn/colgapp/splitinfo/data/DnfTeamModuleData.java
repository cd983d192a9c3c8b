/*
 * Describes a team module template with the same shape as DnfAccountModuleData. template_info
 * carries the template strings, and every other field is an ExendedBaseData list read from
 * numbered keys, with an extra game_require list.
 */
package app.tortevel.cn.colgapp.splitinfo.data;

import app.tortevel.cn.colgapp.data.BaseData;

public class DnfTeamModuleData extends BaseData {
    public static class TemplateData extends BaseData {

        public String data_ver;
        public String template_type;
        public String template_for;
        public String template_name;
    }

    public static class TemplateDetail extends BaseData {
        public ExendedBaseData info_tab_name;
        public ExendedBaseData info_tab_sequence;
    }

    public TemplateData template_info;
    public TemplateDetail template_deatil;

    public ExendedBaseData game_region;
    public ExendedBaseData game_jobs;
    /**
     * Another numbered-key string list, parsed the same way as game_region and game_jobs.
     */
    public ExendedBaseData game_require;
}
