/*
 * Generates a Java source file named AppOpt during the generate-sources phase, with one
 * commons-cli Option field per distinct name found in project properties of the form
 * app.arg.<name>.<attribute>. The build-time properties decide only which fields exist. The
 * generated constructor reads the attribute values at runtime from app.arg.properties on the
 * classpath. After writing the file, execute registers the output directory as a compile source
 * root so the later compile phase picks it up.
 */
package zy.cli.maven;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;
import org.apache.maven.project.MavenProject;

@Mojo(
        name = "generate",
        defaultPhase = LifecyclePhase.GENERATE_SOURCES,
        requiresDependencyResolution = ResolutionScope.TEST,
        threadSafe = true
)
public class Plugin extends AbstractMojo {

    /**
     * Charset for every write into the generated file.
     */
    public static final String DEFAULT_TARGET_ENCODING = "UTF-8";
    public static final String DEFAULT_TARGET_DIRECTORY = "target/generated-sources/cli";
    public static final String DEFAULT_TARGET_PACKAGENAME = "zy.app.generated";

    @Parameter(property = "project", required = true, readonly = true)
    private MavenProject project;

    /**
     * Resolved against the project base directory in execute, so it is expected to be a relative
     * path.
     */
    @Parameter(property = "output", readonly = true, defaultValue = DEFAULT_TARGET_DIRECTORY)
    private String output;

    /**
     * Becomes both the generated package declaration and the directory path under output.
     */
    @Parameter(property = "packageName", readonly = true, defaultValue = DEFAULT_TARGET_PACKAGENAME)
    private String packageName;

    @Override
    public void execute() throws MojoExecutionException {
        // Dots in the package name are split with an escaped regex and joined with the platform
        // separator, so zy.app.generated becomes zy/app/generated under basedir/output.
        File ownTypesDir = new File(project.getBasedir() + File.separator +
                output + File.separator +
                String.join(File.separator, packageName.split("\\.")));
        // The boolean result is ignored; if the directory still cannot be created, the
        // FileOutputStream below fails and the catch block reports it.
        ownTypesDir.mkdirs();
        try (final FileOutputStream stream = new FileOutputStream(new File(ownTypesDir, "AppOpt.java"));) {
            Properties properties = project.getProperties();
            // group the "app.arg.<field>.*" properties by field name
            Map<String, Map<String, String>> group = new HashMap<>();
            for (final Object key : properties.keySet()) {
                final String k = key.toString();
                if (k.startsWith("app.arg.")) {
                    // The field name is the text between the prefix and the next dot, so
                    // app.arg.verbose.longOpt yields verbose. Several attributes of one name
                    // collapse into a single group.
                    String fieldName = k.substring("app.arg.".length(), k.indexOf(".", "app.arg.".length()));
                    if (!group.containsKey(fieldName)) {
                        group.put(fieldName, new HashMap<>());
                    }
                    Map<String, String> g = group.get(fieldName);
                    g.put(k, properties.getProperty(k));
                }
            }
            // write file.
            IOUtils.write("package " + packageName + ";\n", stream, DEFAULT_TARGET_ENCODING);
            IOUtils.write("import org.apache.commons.cli.Option;\n", stream, DEFAULT_TARGET_ENCODING);
            IOUtils.write("\n", stream, DEFAULT_TARGET_ENCODING);
            IOUtils.write("import java.io.IOException;\n", stream, DEFAULT_TARGET_ENCODING);
            IOUtils.write("import java.io.InputStream;\n", stream, DEFAULT_TARGET_ENCODING);
            IOUtils.write("import java.lang.reflect.Field;\n", stream, DEFAULT_TARGET_ENCODING);
            IOUtils.write("import java.util.HashMap;\n", stream, DEFAULT_TARGET_ENCODING);
            IOUtils.write("import java.util.Map;\n", stream, DEFAULT_TARGET_ENCODING);
            IOUtils.write("import java.util.Properties;\n", stream, DEFAULT_TARGET_ENCODING);
            IOUtils.write("\n", stream, DEFAULT_TARGET_ENCODING);
            IOUtils.write("public class AppOpt {\n", stream, DEFAULT_TARGET_ENCODING);
            // HashMap iteration order is unspecified, so field order in the generated class can
            // differ between runs. Each name is pasted verbatim as an identifier and must be a
            // valid Java field name, or the generated file will not compile.
            for (String g : group.keySet()) {
                IOUtils.write("    public Option " + g + " = null;\n", stream, DEFAULT_TARGET_ENCODING);
            }
            IOUtils.write("\n", stream, DEFAULT_TARGET_ENCODING);
            IOUtils.write("    public AppOpt() throws IllegalAccessException, IOException, NoSuchFieldException {\n", stream, DEFAULT_TARGET_ENCODING);
            // The generated code looks up app.arg.properties at runtime, independently of the
            // Maven properties read above. A missing resource is turned into an explicit
            // IOException rather than a null stream.
            IOUtils.write("        try (InputStream stream = AppOpt.class.getClassLoader().getResourceAsStream(\"app.arg.properties\");){\n", stream, DEFAULT_TARGET_ENCODING);
            IOUtils.write("            if (stream == null) {\n", stream, DEFAULT_TARGET_ENCODING);
            IOUtils.write("                throw new IOException(\"app.arg.properties not found on the classpath\");\n", stream, DEFAULT_TARGET_ENCODING);
            IOUtils.write("            }\n", stream, DEFAULT_TARGET_ENCODING);
            IOUtils.write("            Properties properties = new Properties();\n", stream, DEFAULT_TARGET_ENCODING);
            IOUtils.write("            properties.load(stream);\n", stream, DEFAULT_TARGET_ENCODING);
            IOUtils.write("            Option.Builder optionBuilder;\n", stream, DEFAULT_TARGET_ENCODING);
            // For each name, emits a block that applies only the attributes present in the runtime
            // properties, so an absent attribute keeps the builder's default.
            for (String name : group.keySet()) {
                IOUtils.write("            // " + name + "\n", stream, DEFAULT_TARGET_ENCODING);
                IOUtils.write("            if (properties.containsKey(\"app.arg." + name + ".opt\")) {\n", stream, DEFAULT_TARGET_ENCODING);
                // With an opt value the option gets that short name. Otherwise the builder starts
                // without one and relies on longOpt being set.
                IOUtils.write("                optionBuilder = Option.builder(properties.getProperty(\"app.arg." + name + ".opt\"));\n", stream, DEFAULT_TARGET_ENCODING);
                IOUtils.write("            } else {\n", stream, DEFAULT_TARGET_ENCODING);
                IOUtils.write("                optionBuilder = Option.builder();\n", stream, DEFAULT_TARGET_ENCODING);
                IOUtils.write("            }\n", stream, DEFAULT_TARGET_ENCODING);

                IOUtils.write("            if (properties.containsKey(\"app.arg." + name + ".longOpt\")) {\n", stream, DEFAULT_TARGET_ENCODING);
                IOUtils.write("                optionBuilder.longOpt(properties.getProperty(\"app.arg." + name + ".longOpt\"));\n", stream, DEFAULT_TARGET_ENCODING);
                IOUtils.write("            }\n", stream, DEFAULT_TARGET_ENCODING);

                IOUtils.write("            if (properties.containsKey(\"app.arg." + name + ".description\")) {\n", stream, DEFAULT_TARGET_ENCODING);
                IOUtils.write("                optionBuilder.desc(properties.getProperty(\"app.arg." + name + ".description\"));\n", stream, DEFAULT_TARGET_ENCODING);
                IOUtils.write("            }\n", stream, DEFAULT_TARGET_ENCODING);

                IOUtils.write("            if (properties.containsKey(\"app.arg." + name + ".required\")) {\n", stream, DEFAULT_TARGET_ENCODING);
                // Boolean.parseBoolean treats anything but a case-insensitive "true" as false, so
                // required=yes yields a non-required option.
                IOUtils.write("                optionBuilder.required(Boolean.parseBoolean(properties.getProperty(\"app.arg." + name + ".required\")));\n", stream, DEFAULT_TARGET_ENCODING);
                IOUtils.write("            }\n", stream, DEFAULT_TARGET_ENCODING);

                // Setting argName also turns on hasArg, so any option with an argument name takes
                // a value.
                IOUtils.write("            if (properties.containsKey(\"app.arg." + name + ".argName\")) {\n", stream, DEFAULT_TARGET_ENCODING);
                IOUtils.write("                optionBuilder.argName(properties.getProperty(\"app.arg." + name + ".argName\"));\n", stream, DEFAULT_TARGET_ENCODING);
                IOUtils.write("                optionBuilder.hasArg(true);\n", stream, DEFAULT_TARGET_ENCODING);
                IOUtils.write("            }\n", stream, DEFAULT_TARGET_ENCODING);
                // Each generated field is assigned exactly once, after all its present attributes
                // are applied.
                IOUtils.write("            this." + name + " = optionBuilder.build();\n", stream, DEFAULT_TARGET_ENCODING);
            }
            // Closes the generated try-with-resources, the constructor and the class, in that
            // order.
            IOUtils.write("         }\n", stream, DEFAULT_TARGET_ENCODING);
            IOUtils.write("     }\n", stream, DEFAULT_TARGET_ENCODING);
            IOUtils.write("}", stream, DEFAULT_TARGET_ENCODING);
        } catch (Exception e) {
            // Any failure while grouping or writing aborts the build as an unchecked exception,
            // and the source root below is then not added.
            throw new RuntimeException(e);
        }
        project.addCompileSourceRoot(output);
    }
}
