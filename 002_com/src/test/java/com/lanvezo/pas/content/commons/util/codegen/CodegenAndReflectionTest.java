/*
 * Covers code generation and interface-based reflection against the fixture Greeter classes in
 * versions v1 and v2 and their shared IGreeter interface. PackageInterfaceCreator and
 * InterfaceExtractor write interface source from a class's public methods.
 * reflectiveInterfaceFactoryBuilder writes registration lines for each version and flags return
 * types that differ from the interface. InterfaceReflectorService maps an interface and a version
 * name to an implementation and hands out proxies. The evaluator classes choose methods through
 * ReflectionUtil.findMethod.
 */
package com.lanvezo.pas.content.commons.util.codegen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanvezo.pas.content.commons.util.reflection.InterfaceReflectorService;
import com.lanvezo.pas.content.commons.util.reflection.ReflectionUtil;
import com.lanvezo.pas.content.commons.util.reflection.evaluators.DefaultEvaluator;
import com.lanvezo.pas.content.commons.util.reflection.evaluators.ParamCountEvaluator;
import com.lanvezo.pas.content.commons.util.reflection.evaluators.RegexEvaluator;
import com.lanvezo.pas.content.commons.util.reflection.evaluators.ReturnTypeEvaluator;
import com.lanvezo.pas.content.commons.util.reflection.interfaceReflection.ReflectionGraph;
import com.lanvezo.pas.content.commons.util.reflection.interfaceReflection.SimpleProxyWrapper;
import com.lanvezo.pas.content.commons.util.reflection.interfaceReflection.UndefinedReflectionRequestException;

import fixtures.iface.IGreeter;

public class CodegenAndReflectionTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void interfacesAreWrittenForEveryClassOfAPackage() throws Exception
    {
        File out = tmp.newFolder("generated");

        // The arguments are a class name, the package for the generated interfaces, and the output
        // root; the assertion expects the file under the package's folders as
        // generated/api/IGreeter.java.
        PackageInterfaceCreator.main(new String[] { "fixtures.v2.Greeter", "generated.api", out.getPath() });

        String written = new String(Files.readAllBytes(new File(out, "generated/api/IGreeter.java").toPath()));
        // The header is checked exactly, including the blank line between the package line and the
        // interface declaration.
        assertTrue(written, written.startsWith("package generated.api;\n\npublic interface IGreeter {"));
        assertTrue(written.contains("public java.lang.String greet(java.lang.String"));
        assertTrue(written.contains("public java.lang.Object name("));

        // The same registry map is passed to both extract calls.
        Map<Class<?>, String> registry = new HashMap<Class<?>, String>();
        String extracted = InterfaceExtractor.extract("api", "IOne", fixtures.v1.Greeter.class, registry);
        assertTrue(extracted, extracted.contains("public java.lang.String name("));
        // StringBuilder's append(String) narrows its super class's, so the compiler adds a bridge.
        String narrowed = InterfaceExtractor.extract("api", "IBuilder", StringBuilder.class, registry);
        // Splitting and subtracting one counts occurrences, so exactly one append(String) must be
        // written even though the class holds that signature twice.
        assertEquals(narrowed, 1, narrowed.split(" append\\(java.lang.String arg0\\)").length - 1);
    }

    @Test
    public void factoryTextAndReturnTypeWarningsForVersions() throws Exception
    {
        File out = new File(tmp.getRoot(), "factory.txt");

        // The arguments are the interface package, the output file, then one NAME=package pair for
        // each version.
        reflectiveInterfaceFactoryBuilder.main(new String[] { "fixtures.iface", out.getPath(), "V1=fixtures.v1", "V2=fixtures.v2" });

        String written = new String(Files.readAllBytes(out.toPath()));
        assertTrue(written, written.contains("service.addStandardReflector(fixtures.iface.IGreeter.class, fixtures.v1.Greeter.class, VERSIONS.V1.name());"));
        assertTrue(written.contains("service.addStandardReflector(fixtures.iface.IGreeter.class, fixtures.v2.Greeter.class, VERSIONS.V2.name());"));
        // v2's name() returns Object where the interface promises CharSequence; v1's String is fine.
        assertTrue(written.contains("has implementation: fixtures.v2.Greeter with incorrect return type for: java.lang.CharSequence name()"));
        // A single warning in the whole file confirms v1 produced none.
        assertEquals(1, written.split("incorrect return type").length - 1);
    }

    @Test
    public void classesAreDrivenThroughAnInterfaceByVersion() throws Exception
    {
        InterfaceReflectorService service = new InterfaceReflectorService();
        service.addStandardReflector(IGreeter.class, fixtures.v1.Greeter.class, "V1");
        service.addStandardReflector(IGreeter.class, fixtures.v2.Greeter.class, "V2");

        // With null constructor arguments the "hello" greeting is returned; passing { "hey" }
        // changes the greeting, as the v2 assertion shows.
        assertEquals("hello ann", service.getInstance(IGreeter.class, "V1", null).greet("ann"));
        assertEquals("hey bob", service.getInstance(IGreeter.class, "V2", new Object[] { "hey" }).greet("bob"));
        // An implementation class can be used in place of a version name to pick the target.
        assertEquals("hello dee", service.getInstance(IGreeter.class, fixtures.v1.Greeter.class, null).greet("dee"));

        fixtures.v1.Greeter plain = new fixtures.v1.Greeter();
        // wrap turns an existing object into an interface proxy; unwrap with a version returns
        // that same instance, and unwrap with the interface class returns the implementation class
        // registered for that version.
        IGreeter wrapped = (IGreeter) service.wrap(plain);
        assertEquals("hello cy", wrapped.greet("cy"));
        assertSame(plain, service.unwrap(wrapped, "V1"));
        assertSame(fixtures.v2.Greeter.class, service.unwrap(IGreeter.class, "V2"));

        try
        {
            // A version with no registration throws UndefinedReflectionRequestException instead of
            // returning null.
            service.getInstance(IGreeter.class, "V9", null);
            assertTrue("expected no implementation for V9", false);
        }
        catch (UndefinedReflectionRequestException expected)
        {
        }
        // The graph returns null for an unregistered version, unlike the service's getInstance
        // above.
        ReflectionGraph graph = new ReflectionGraph();
        graph.addNode(IGreeter.class, fixtures.v1.Greeter.class, "V1",
            new SimpleProxyWrapper<IGreeter, fixtures.v1.Greeter>(IGreeter.class, fixtures.v1.Greeter.class, service, "V1"));
        assertNull(graph.getNode(IGreeter.class, "V9"));
        // What the wrapped object throws reaches the caller as it was thrown.
        service.addStandardReflector(CharSequence.class, String.class, "V1");
        try
        {
            // Index 5 is outside a three-character string, so the catch expects
            // StringIndexOutOfBoundsException itself rather than a reflection wrapper.
            service.getInstance(CharSequence.class, "abc").charAt(5);
            assertTrue("expected the index to be refused", false);
        }
        catch (StringIndexOutOfBoundsException expected)
        {
        }
    }

    @Test
    public void evaluatorsPickMethods() throws Exception
    {
        Class<?> greeter = fixtures.v2.Greeter.class;

        // The second argument must match exactly: String finds greet, while Object finds nothing.
        assertEquals("greet", ReflectionUtil.findMethod(new DefaultEvaluator("greet", String.class), greeter)[0].getName());
        assertEquals(0, ReflectionUtil.findMethod(new DefaultEvaluator("greet", Object.class), greeter).length);
        // The regex is matched against method names, and only greet fits "gr.*".
        assertEquals(1, ReflectionUtil.findMethod(new RegexEvaluator("gr.*"), greeter).length);
        // The first method returned is name, whose v2 version is declared to return Object.
        assertEquals("name", ReflectionUtil.findMethod(new ReturnTypeEvaluator(Object.class), greeter)[0].getName());
        assertEquals(3, ReflectionUtil.findMethod(new ParamCountEvaluator(1), greeter).length); // greet, equals, wait(long)

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Output is captured with autoflush on; the finally block restores System.out so a failure
        // cannot leave it redirected for later tests.
        System.setOut(new PrintStream(printed, true));
        try
        {
            DefaultEvaluator.main(new String[0]);
        }
        finally
        {
            System.setOut(out);
        }
        // Carriage returns are removed so the comparison also holds where the line separator is
        // "\r\n".
        assertEquals("true\ntrue\n", printed.toString().replace("\r", ""));
    }
}
