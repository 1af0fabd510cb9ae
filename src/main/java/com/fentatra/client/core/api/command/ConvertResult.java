/*
 * Immutable pairing of an ImageResult with an AwsResult; the constructor stores both references as
 * given, without null checks.
 */
package com.fentatra.client.core.api.command;

public class ConvertResult {

    private final ImageResult image;
    private final AwsResult aws;

    public ConvertResult(ImageResult image, AwsResult aws) {
        this.image = image;
        this.aws = aws;
    }

    public ImageResult getImage() {
        return image;
    }

    public AwsResult getAws() {
        return aws;
    }
}
