package com.amazon.avod.userdownload.internal.database.upgrade;

import com.amazon.avod.identity.DeviceProperties;
import com.amazon.avod.userdownload.internal.database.DrmTable;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Downloads database 10 to 11: adds the renderer scheme a licence was acquired for. Existing rows
 * keep NULL, which reads back as no intended renderer scheme.
 */
public class DownloadsDBUpgradeActionFrom10To11 extends DownloadsDBAddColumnsAction {
    public DownloadsDBUpgradeActionFrom10To11(@Nonnull final DeviceProperties deviceProperties) {
        super(DrmTable.TABLE_NAME, columnsOf(DrmTable.getColumnsForVersion(11), DrmTable.ColumnNames.RENDERER_SCHEME));
        Preconditions.checkNotNull(deviceProperties, "deviceProperties");
    }
}
