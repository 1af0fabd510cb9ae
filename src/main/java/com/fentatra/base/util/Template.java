package com.fentatra.base.util;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Template {
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{(\\d{1,9})\\}");

    private Template() {
    }

    /**
     * Loads the UTF-8 classpath resource and replaces each literal "{0}", "{1}", ... with
     * String.valueOf of the argument at that index, in one pass, so text coming from an argument is
     * never replaced again. A placeholder without a matching argument and everything else in the
     * text stay as they are. A missing resource throws FentatraBugException.
     */
    public static String process(String classpathResource, Object... args) {
        String text = new String(IOUtils.copyToByteArray(classpathResource), StandardCharsets.UTF_8);
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            int index = Integer.parseInt(matcher.group(1));
            String replacement = index < args.length ? String.valueOf(args[index]) : matcher.group();
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
