/*
 * Builds content URIs for the key_value and remain_data tables from the provider's authority.
 */
package com.mivaro.statistics.database;

import android.net.Uri;

import com.mivaro.statistics.contentprovider.StatisticContentProvider;

/**
 * 数据库表的 ContentProvider 地址。authority 运行时才确定，须先调用 StatisticContentProvider.initAuthority
 */
public final class DbContract {

    private DbContract() {
    }

    public static final class KeyValueTable {
        /**
         * Evaluated once, when this nested class is first loaded; an authority set after that is
         * never picked up.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + StatisticContentProvider.getAuthority() + "/key_value");
    }

    public static final class RemainDataTable {
        public static final Uri CONTENT_URI = Uri.parse("content://" + StatisticContentProvider.getAuthority() + "/remain_data");
    }
}
