/*
 * Wraps an IAM instance profile ARN as an immutable value that Jackson reads through of and writes
 * back as the bare string via getValue. Construction checks the form, so every instance holds
 * matching text.
 */
package com.fentatra.base.aws;

import com.fentatra.base.exception.FentatraException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * ARN of an AWS IAM instance profile, e.g. arn:aws:iam::123456789012:instance-profile/myprofile.
 */
public final class AwsInstanceProfileArn {
    private final String value;

    private AwsInstanceProfileArn(String value) {
        // The whole string must match: the partition may be aws or carry a suffix such as aws-cn,
        // the account must be exactly twelve digits, and the profile name needs at least one
        // character.
        if (!value.matches("arn:aws[a-z-]*:iam::[0-9]{12}:instance-profile/.+")) {
            throw new FentatraException("Invalid instance profile ARN: " + value
                    + "\n=> use the form arn:aws:iam::123456789012:instance-profile/myprofile");
        }
        this.value = value;
    }

    /**
     * Null gives null.
     */
    @JsonCreator
    public static AwsInstanceProfileArn of(String value) {
        return value == null ? null : new AwsInstanceProfileArn(value);
    }

    @JsonValue
    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
