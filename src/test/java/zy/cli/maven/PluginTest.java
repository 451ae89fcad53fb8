/*
 * Tests a Maven goal that turns project properties of the form app.arg.<name>.<attribute> into a
 * generated AppOpt source holding one public Option field per name. Each test fills a
 * MavenProject's properties, injects it with the output folder and package into the goal, and runs
 * it. The first test checks the written file, its package folders and the added compile source
 * root. The second compiles that file, puts the same properties on a class loader's path, and
 * checks the Option values of a new instance.
 */
package zy.cli.maven;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import javax.tools.ToolProvider;

import org.apache.commons.cli.Option;
import org.apache.maven.project.MavenProject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PluginTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // Runs the goal as Maven does: the fields injected, then execute().
    private MavenProject generate(Properties properties, String output, String packageName) throws Exception {
        MavenProject project = new MavenProject();
        // The pom file's folder, the temporary root, is where the tests expect a relative output
        // folder to be written.
        project.setFile(new File(tmp.getRoot(), "pom.xml"));
        project.getProperties().putAll(properties);
        Plugin plugin = new Plugin();
        inject(plugin, "project", project);
        inject(plugin, "output", output);
        inject(plugin, "packageName", packageName);
        plugin.execute();
        return project;
    }

    /**
     * getDeclaredField looks only at the target's own class, and setAccessible lets private fields
     * be set.
     */
    private static void inject(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    @Test
    public void generateWritesOneFieldPerGroupInPackageFolders() throws Exception {
        Properties properties = new Properties();
        properties.setProperty("app.arg.verbose.opt", "v");
        properties.setProperty("app.arg.file.longOpt", "file");
        properties.setProperty("project.build.sourceEncoding", "UTF-8");
        // The sourceEncoding key is not under app.arg, so only verbose and file should become
        // fields.
        MavenProject project = generate(properties, "gen/cli", "demo.cli");

        File appOpt = new File(tmp.getRoot(), "gen/cli/demo/cli/AppOpt.java");
        String source = new String(Files.readAllBytes(appOpt.toPath()), StandardCharsets.UTF_8);
        // The package demo.cli maps to the folders demo/cli below gen/cli.
        assertTrue(source.startsWith("package demo.cli;\n"));
        assertTrue(source.contains("public Option verbose = null;"));
        assertTrue(source.contains("public Option file = null;"));
        // Splitting "a public Option b public Option c" gives three pieces, so pieces minus one
        // counts exactly two fields.
        assertEquals(2, source.split("public Option ").length - 1);
        // The output folder, made absolute, must be the last compile source root the goal added.
        assertEquals(new File(tmp.getRoot(), "gen/cli").getAbsolutePath(),
                project.getCompileSourceRoots().get(project.getCompileSourceRoots().size() - 1));
    }

    @Test
    public void generatedAppOptBuildsOptionsFromClasspathProperties() throws Exception {
        Properties properties = new Properties();
        properties.setProperty("app.arg.verbose.opt", "v");
        properties.setProperty("app.arg.verbose.description", "talk more");
        properties.setProperty("app.arg.file.longOpt", "file");
        properties.setProperty("app.arg.file.argName", "path");
        properties.setProperty("app.arg.file.required", "true");
        properties.setProperty("app.arg.level.opt", "l");
        properties.setProperty("app.arg.level.required", "false");
        generate(properties, Plugin.DEFAULT_TARGET_DIRECTORY, Plugin.DEFAULT_TARGET_PACKAGENAME);

        File classes = tmp.newFolder("classes");
        // Locates the jar or folder holding commons-cli's Option so that javac can resolve it.
        String cliJar = new File(Option.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        File source = new File(tmp.getRoot(), Plugin.DEFAULT_TARGET_DIRECTORY + "/zy/app/generated/AppOpt.java");
        // The null streams make javac use the standard streams, and 0 means it compiled.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-classpath", cliJar, "-d", classes.getPath(), source.getPath()));
        // Writing the properties under this name into the classes folder puts them on the new
        // loader's classpath.
        try (FileOutputStream stream = new FileOutputStream(new File(classes, "app.arg.properties"))) {
            properties.store(stream, null);
        }

        // The test's own loader is the parent, so Option resolves to one shared class and the
        // casts below succeed.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {classes.toURI().toURL()}, getClass().getClassLoader())) {
            Class<?> type = loader.loadClass("zy.app.generated.AppOpt");
            Object appOpt = type.getConstructor().newInstance();
            Option verbose = (Option) type.getField("verbose").get(appOpt);
            assertEquals("v", verbose.getOpt());
            assertEquals("talk more", verbose.getDescription());
            assertFalse(verbose.hasArg());
            Option file = (Option) type.getField("file").get(appOpt);
            // The file group sets only longOpt, so it has no short name but still takes an
            // argument.
            assertNull(file.getOpt());
            assertEquals("file", file.getLongOpt());
            assertEquals("path", file.getArgName());
            assertTrue(file.hasArg());
            assertTrue(file.isRequired());
            Option level = (Option) type.getField("level").get(appOpt);
            assertEquals("l", level.getOpt());
            assertFalse(level.isRequired());
        }
    }
}
