/*
 * Gives NodejsComponent the payload's base start command and its parsed package.json details.
 */
package com.fentatra.generator.image.archive.nodejs;

import com.fentatra.generator.image.archive.Payload;

public interface NodejsComponentSource extends Payload {
    String getStartCommand();

    PackageInfo getPackageInfo();
}
