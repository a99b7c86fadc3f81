/*
 * Static helpers that turn schema names and URI paths into Java identifiers, package names, enum
 * constants and accessor names. Most results pass through normalizeValue, which replaces
 * whitespace and punctuation with underscores and adds a leading underscore when the result is
 * still not a valid identifier. Accessor names depend on the property's JType: primitive boolean
 * properties use is, other types use get, and existing get, is, has and with prefixes are kept or
 * rewritten.
 */
package com.belnolix.api.jabbanizer.core.generator.builder;

import com.google.common.base.Joiner;
import com.google.common.base.Function;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Iterables;
import com.sun.codemodel.JJavaName;
import com.sun.codemodel.JType;

import java.util.LinkedList;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public abstract class JavaName
{
    private static final String GETTER_PREFIX = "get";
    private static final String IS_PREFIX = "is";
    private static final String SETTER_PREFIX = "set";
    private static final String BUILDER_PREFIX = "with";

    private static final Pattern GETTER_NAME_PATTERN = Pattern.compile("^(get|is|has)([A-Z].+)$");
    private static final Pattern GETTER_BOOLEAN_NAME_PATTERN = Pattern.compile("^(is|has)([A-Z].+)$");
    private static final Pattern SETTER_NAME_PATTERN = Pattern.compile("^(set|is)([A-Z].+)$");
    private static final Pattern BUILDER_NAME_PATTERN = Pattern.compile("^(with)([A-Z].+)$");

    private static String getAccessorName(String prefix, String name)
    {
        // Strips a leading set or is that comes before a capital letter, then adds the prefix, so
        // (set, isActive) gives setActive.
        return normalizeValue(prefix + StringUtils.capitalize(SETTER_NAME_PATTERN.matcher(name).replaceAll("$2")));
    }

    public static String getBuilderName(String name)
    {
        // Names already of the form withX are kept as they are; otherwise with is prepended, so
        // name becomes withName.
        return isBuilderName(name) ? name : BUILDER_PREFIX + StringUtils.capitalize(name);
    }

    public static String getClassName(String name)
    {
        return normalizeValue(StringUtils.capitalize(name));
    }

    public static String getEnumValue(String value)
    {
        // Plus signs become the word Plus, and whitespace and punctuation become underscores. Runs
        // of underscores are then collapsed and the result is uppercased, so 2nd-value gives
        // 2ND_VALUE and then _2ND_VALUE because of the leading digit.
        String[] words = StringUtils.split(value.replaceAll("\\+", "Plus").replaceAll("[\\s\\p{Punct}]", "_"));

        Joiner joiner = Joiner.on("_").skipNulls();

        String joined = joiner.join(words).replaceAll("_+", "_").toUpperCase(Locale.ENGLISH);

        return Character.isDigit(joined.charAt(0)) ? "_" + joined : joined;
    }

    public static String getFieldName(String name)
    {
        return normalizeValue(StringUtils.uncapitalize(name));
    }

    public static String getGetterName(JType type, String name)
    {
        // An is or has name on a type other than primitive boolean is kept as part of the name, so
        // isActive becomes getIsActive. A name with no get, is or has prefix gets is for primitive
        // boolean and get for any other type, so active becomes isActive or getActive.
        if (isGetterBooleanName(name) && !type.equals(type.owner().BOOLEAN))
        {
            name = GETTER_PREFIX + StringUtils.capitalize(name);
        }
        else if (!isGetterName(name))
        {
            name = (type.equals(type.owner().BOOLEAN) ? IS_PREFIX : GETTER_PREFIX) + StringUtils.capitalize(name);
        }

        return normalizeValue(name);
    }

    public static String getPackageNameForNamespace(String namespace, String targetPackage)
    {
        // Strip API versions from fully qualified name.
        String tabName = namespace.replaceAll("/[0-9]+.[0-9]+", "");
        Function<String, String> normalizeFn = normalizeValue();
        // Each non-empty segment is normalised separately, so /users/my-items becomes users and
        // my_items.
        Iterable<String> packages = Iterables.transform(Splitter.on('/').omitEmptyStrings().split(tabName), normalizeFn);

        StringBuilder result = new StringBuilder(targetPackage);

        // A dot is added only when segments remain, so an empty path yields just the target
        // package.
        if (packages.iterator().hasNext()) result.append('.');

        return Joiner.on('.').appendTo(result, packages).toString();
    }

    public static String getSetterName(JType type, String name)
    {
        // A boolean-style name keeps its prefix for non-boolean types, so isActive gives
        // setIsActive. For primitive boolean, isActive gives setActive through getAccessorName.
        return isGetterBooleanName(name) && !type.equals(type.owner().BOOLEAN) ? SETTER_PREFIX + StringUtils.capitalize(name) : getAccessorName(SETTER_PREFIX, name);
    }

    public static String getTargetPackageForHost(String host)
    {
        // Reverses the dotted host, so api.example.com gives com.example.api.
        LinkedList<String> segments = Lists.newLinkedList(Splitter.on('.').omitEmptyStrings().split(host));

        return Joiner.on('.').join(Lists.reverse(segments));
    }

    private static boolean isBuilderName(String builderName)
    {
        return BUILDER_NAME_PATTERN.matcher(builderName).matches();
    }

    private static boolean isGetterBooleanName(String getterName)
    {
        return GETTER_BOOLEAN_NAME_PATTERN.matcher(getterName).matches();
    }

    public static boolean isGetterName(String getterName)
    {
        return GETTER_NAME_PATTERN.matcher(getterName).matches();
    }

    /**
     * Adapts normalizeValue to a Guava Function so it can be used with Iterables.transform.
     */
    private static Function<String, String> normalizeValue()
    {
        return new Function<String, String>()
        {
            @Override
            public String apply(String input)
            {
                return JavaName.normalizeValue(input);
            }
        };
    }

    public static String normalizeValue(String value)
    {
        // For example, my-name becomes my_name. The keyword class, or a name such as 1abc that is
        // still not a valid identifier, gets a leading underscore: _class and _1abc.
        String normalized = value.replaceAll("[\\s\\p{Punct}]", "_");

        if (!JJavaName.isJavaIdentifier(normalized))
        {
            normalized = "_" + normalized;
        }

        return normalized;
    }

}
