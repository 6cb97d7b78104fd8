/*
 * Groups one page record with lists of resource and ajax records. toString renders them as three
 * sections, and getDataCount counts the records carried.
 */
package com.mivaro.statistics.beans;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个页面的 WebView 性能数据：页面、资源和 ajax 三段以 "$#$" 连接，段内多条以 "$^$" 连接
 */
public class WebViewInfo extends BaseBean {
    private WebPageData pageData;
    private List<WebResData> resList = new ArrayList<WebResData>();
    private List<AjaxData> ajaxList = new ArrayList<AjaxData>();

    public void setPageData(WebPageData pageData) {
        this.pageData = pageData;
    }

    /**
     * Must not be given null: getDataCount calls size on both lists and toString iterates them.
     */
    public void setResList(ArrayList<WebResData> resList) {
        this.resList = resList;
    }

    public void setAjaxList(List<AjaxData> ajaxList) {
        this.ajaxList = ajaxList;
    }

    /** 页面、资源和 ajax 数据的总条数 */
    public int getDataCount() {
        // Example: a page record, 3 resources and no ajax give 1 + 3 + 0 = 4.
        return (pageData == null ? 0 : 1) + resList.size() + ajaxList.size();
    }

    /**
     * Renders each item through its toString and puts the separator only between items, so an
     * empty list gives an empty string.
     */
    private static String joinItems(List<? extends BaseBean> items) {
        StringBuilder sb = new StringBuilder();
        for (BaseBean item : items) {
            if (sb.length() > 0) {
                sb.append("$^$");
            }
            sb.append(item);
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        // Both section separators are always written, so a missing page and empty lists still
        // produce the two separators and keep each section in its place.
        return (pageData == null ? "" : pageData.toString()) + "$#$" + joinItems(resList) + "$#$" + joinItems(ajaxList);
    }
}
