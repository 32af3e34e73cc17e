// Build helper, run by Maven (exec-maven-plugin, generate-sources phase) with the JDK's
// single-file source launcher:  java -DandroidAll=<android-all.jar> tools/AarPrep.java <basedir>
// Needs only the JDK and Debian's aapt + framework-res.apk (apt-get install aapt android-framework-res).
//
// Maven resolves dependencies of type "aar" but never puts them on a class path. For every AAR
// listed by dependency:build-classpath in target/aars-main.txt / target/aars-test.txt this:
//   1. unzips the AAR into target/aar/<artifact>-<version>/
//   2. unzips its classes.jar (and libs/*.jar) into target/classes (compile/runtime scope) or
//      target/test-classes (AARs reachable only through test scope, e.g. androidx.test:monitor)
//   3. copies its res/ to res-aapt1/, rewriting the few aapt2-only constructs aapt v1 rejects
//      (see sanitize()), and does the same for src/main/res -> target/res-app
//   4. runs aapt v1 once: -I framework-res.apk (API 29) -I target/android-shim.apk (public
//      framework resources of API 30+, ids read from the android-all jar; see buildFrameworkShim)
//      -S app res -S every AAR res  =>  target/resources.ap_ (binary resources for Robolectric),
//      R.java of the app package (--custom-package) and R.txt of the merged table
//   5. writes one R.java per library package (from the AAR's R.txt + merged ids)
//   6. writes target/test-classes/com/android/tools/test_config.properties, which Robolectric
//      reads (keys android_merged_manifest, android_resource_apk, android_custom_package).
// Outputs are reused while inputs are unchanged; after editing this file run "mvn clean".
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class AarPrep {
  /**
   * Captures a manifest's package attribute value, e.g. package="a.b" gives a.b; the \b stops a
   * match inside a longer attribute name that ends in "package".
   */
  static final Pattern PKG = Pattern.compile("\\bpackage\\s*=\\s*\"([^\"]+)\"");

  /**
   * Runs in a fixed order: unpack every AAR and collect its res dir and library package, run aapt
   * only when its outputs are stale, then write BuildConfig and the Robolectric properties, which
   * happen on every run.
   */
  public static void main(String[] args) throws Exception {
    // Made absolute and normalized because these paths are written into the aapt command line and
    // into test_config.properties, which are read from other working directories.
    Path base = Paths.get(args.length > 0 ? args[0] : ".").toAbsolutePath().normalize();
    String rPackage = System.getProperty("rPackage", "res");
    String aapt = System.getProperty("aapt", "aapt");
    Path framework = Paths.get(System.getProperty("frameworkRes", "/usr/share/android-framework-res/framework-res.apk"));
    // An empty value means no -DandroidAll was given, and then no framework shim is built or
    // passed to aapt.
    String androidAll = System.getProperty("androidAll", "");
    Path target = base.resolve("target");
    Path manifest = base.resolve("src/main/AndroidManifest.xml");
    Path appRes = base.resolve("src/main/res");
    Path appAssets = base.resolve("src/main/assets");
    Path classes = target.resolve("classes");
    Path testClasses = target.resolve("test-classes");
    Path rOut = target.resolve("generated-sources/r");
    Path apk = target.resolve("resources.ap_");

    List<Path> mainAars = readList(target.resolve("aars-main.txt"));
    List<Path> testAars = readList(target.resolve("aars-test.txt"));
    // An AAR on both lists stays only in mainAars, so it is unpacked once into target/classes and
    // testAars keeps just the ones reachable only through test scope.
    testAars.removeAll(mainAars);

    List<String> resArgs = new ArrayList<>();
    // Insertion order is kept so the generated R files and the cmdKey come out the same from run
    // to run; putIfAbsent lets the first AAR that declares a package own it.
    LinkedHashMap<String, Path> extraPackages = new LinkedHashMap<>(); // library package -> its R.txt
    List<Path> inputs = new ArrayList<>();
    // Pass 0 handles main AARs and pass 1 test-only ones; running main first means a package
    // declared by both keeps the main AAR's R.txt.
    for (int pass = 0; pass < 2; pass++) {
      for (Path aar : pass == 0 ? mainAars : testAars) {
        inputs.add(aar);
        // The AAR's file name without ".aar" names its folder, e.g. foo.aar unpacks into
        // target/aar/foo.
        String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
        Path dir = target.resolve("aar").resolve(name);
        Path stamp = dir.resolve(".unpacked");
        // The stamp is written only after unzip returns, so an interrupted unpack is redone next
        // run; only the stamp's existence is checked, not which AAR it names.
        if (!Files.exists(stamp)) {
          unzip(aar, dir, e -> true);
          Files.writeString(stamp, aar.toString());
        }
        Path into = pass == 0 ? classes : testClasses;
        // This stamp sits inside the destination class folder, so cleaning target/classes or
        // target/test-classes alone also forces the jars to be extracted again.
        Path cstamp = into.resolve("META-INF/aar-stamps/" + name);
        if (!Files.exists(cstamp)) {
          List<Path> jars = new ArrayList<>();
          if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
          if (Files.isDirectory(dir.resolve("libs")))
            try (Stream<Path> s = Files.list(dir.resolve("libs"))) {
              // Sorted so that jars are extracted in a fixed order; with REPLACE_EXISTING in unzip
              // the last jar wins when two jars hold the same entry.
              s.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(jars::add);
            }
          for (Path jar : jars)
            unzip(jar, into, e -> !e.equals("META-INF/MANIFEST.MF") && !e.matches("META-INF/[^/]+\\.(SF|RSA|DSA|EC)"));
          Files.createDirectories(cstamp.getParent());
          Files.writeString(cstamp, aar.toString());
        }
        Path res = dir.resolve("res");
        // An AAR with no res folder, or an empty one, adds no -S argument.
        if (Files.isDirectory(res) && !isEmptyDir(res)) {
          Path clean = dir.resolve("res-aapt1");
          // The sanitized copy is made once and reused for as long as res-aapt1 exists.
          if (!Files.exists(clean)) sanitize(res, clean);
          resArgs.add("-S"); resArgs.add(clean.toString());
        }
        Path rtxt = dir.resolve("R.txt");
        Path mf = dir.resolve("AndroidManifest.xml");
        // Only AARs with a non-empty R.txt and a manifest get a library R class; the app's own
        // package is skipped because aapt writes that R.java itself.
        if (Files.exists(rtxt) && Files.size(rtxt) > 0 && Files.exists(mf)) {
          Matcher m = PKG.matcher(Files.readString(mf));
          if (!m.find()) System.out.println("[AarPrep] warning: no package in " + mf + ", its R class is not generated");
          else if (!m.group(1).equals(rPackage)) extraPackages.putIfAbsent(m.group(1), rtxt);
        }
      }
    }

    // ---- aapt (skipped when outputs are newer than every input) ----
    inputs.add(manifest);
    // The newest modification time across the AAR files, the manifest and every file under
    // src/main/res and src/main/assets; newestIn gives 0 for a missing folder.
    long newest = 0;
    for (Path p : inputs) newest = Math.max(newest, Files.getLastModifiedTime(p).toMillis());
    for (Path d : List.of(appRes, appAssets)) newest = Math.max(newest, newestIn(d));
    Path aaptStamp = target.resolve("aapt.stamp");
    // Records the -S list and library packages, e.g. "-S /x/res-aapt1 [a.b]"; adding or dropping
    // an AAR changes this key and forces a rerun even if no input is newer than the apk.
    String cmdKey = String.join(" ", resArgs) + " " + extraPackages.keySet();
    // aapt is skipped only when the apk, the stamp and the R output folder all exist, the apk is
    // newer than every input, and the stamp holds the same command key.
    boolean upToDate = Files.exists(apk) && Files.exists(aaptStamp) && Files.isDirectory(rOut)
        && Files.getLastModifiedTime(apk).toMillis() > newest
        && Files.readString(aaptStamp).equals(cmdKey);
    if (!upToDate) {
      Path stagedRes = target.resolve("res-app");
      // The staged copy is rebuilt from scratch so that files removed from src/main/res don't
      // linger in target/res-app.
      deleteTree(stagedRes);
      List<String> navNames = Files.isDirectory(appRes) ? sanitize(appRes, stagedRes) : List.of();
      // Cleared so that R files of libraries no longer listed are not compiled.
      deleteTree(rOut);
      Files.createDirectories(rOut);
      // -m writes R.java into package folders under -J, --auto-add-overlay lets later -S folders
      // add resources the first one lacks, --no-crunch skips PNG processing, and -f overwrites an
      // existing apk.
      List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay", "--no-crunch",
          "-M", manifest.toString(), "-I", framework.toString(), "-J", rOut.toString(),
          "--custom-package", rPackage, "-F", apk.toString()));
      // The shim goes in as a second -I after framework-res.apk, supplying the newer framework ids
      // that the first lacks.
      if (!androidAll.isEmpty()) { cmd.add("-I"); cmd.add(buildFrameworkShim(aapt, framework, Paths.get(androidAll), target).toString()); }
      Path symbols = target.resolve("aapt-symbols");
      Files.createDirectories(symbols);
      // aapt writes the merged table as R.txt into this folder; writeLibraryRs reads it below.
      cmd.add("--output-text-symbols"); cmd.add(symbols.toString());
      if (Files.isDirectory(appAssets)) { cmd.add("-A"); cmd.add(appAssets.toString()); }
      if (Files.isDirectory(appRes)) { cmd.add("-S"); cmd.add(stagedRes.toString()); }
      cmd.addAll(resArgs); // app first: the first -S wins on conflicts
      // Each AAR res folder added two entries ("-S" and the path), hence the division by 2.
      System.out.println("[AarPrep] " + (resArgs.size() / 2) + " AAR res dirs, " + extraPackages.size() + " library R packages");
      int rc = run(cmd);
      // A failed aapt ends the whole build with aapt's exit code; the stamp is not written, so the
      // next run tries again.
      if (rc != 0) {
        System.err.println("[AarPrep] aapt failed (exit " + rc + "): " + String.join(" ", cmd));
        System.exit(rc);
      }
      // Both steps edit or add to aapt's fresh output in rOut, so they must follow the aapt run.
      writeLibraryRs(symbols.resolve("R.txt"), extraPackages, rOut);
      if (!navNames.isEmpty()) addNavigationClass(rOut.resolve(rPackage.replace('.', '/') + "/R.java"), navNames);
      // the same R class under the other packages the code imports it from (-DrAliases=a,b.c)
      String rSrc = Files.readString(rOut.resolve(rPackage.replace('.', '/') + "/R.java"));
      for (String alias : System.getProperty("rAliases", "").split(",")) {
        if (alias.isBlank()) continue;
        Path out = rOut.resolve(alias.replace('.', '/') + "/R.java");
        Files.createDirectories(out.getParent());
        // Pattern.quote keeps the dots of rPackage literal, and replaceFirst rewrites only the
        // package declaration, leaving the class body as aapt wrote it.
        Files.writeString(out, rSrc.replaceFirst("package " + Pattern.quote(rPackage) + ";", "package " + alias + ";"));
      }
      // Written last, so a failure in any step above leaves the old key and the next run repeats
      // the whole aapt block.
      Files.writeString(aaptStamp, cmdKey);
    }

    // ---- BuildConfig of the app: the build's flavour (-Dflavour=mobile|terminal|med) ----
    String flavour = System.getProperty("flavour", "mobile");
    Path bc = target.resolve("generated-sources/buildconfig/talravel/by/alcoshow/BuildConfig.java");
    String bcSrc = "package talravel.by.alcoshow;\n\n// generated by tools/AarPrep.java\npublic final class BuildConfig {\n"
        + "  public static final String FLAVOR = \"" + flavour + "\";\n}\n";
    // The file is left untouched when its content is already identical, so its modification time
    // only changes when the flavour does.
    if (!Files.exists(bc) || !Files.readString(bc).equals(bcSrc)) {
      Files.createDirectories(bc.getParent());
      Files.writeString(bc, bcSrc);
    }

    // ---- Robolectric "build system API" config ----
    Path cfg = testClasses.resolve("com/android/tools/test_config.properties");
    Files.createDirectories(cfg.getParent());
    Properties props = new Properties();
    props.setProperty("android_merged_manifest", manifest.toString());
    props.setProperty("android_resource_apk", apk.toString());
    props.setProperty("android_custom_package", rPackage);
    // The merged-assets key is set only when the app has an assets folder.
    if (Files.isDirectory(appAssets)) props.setProperty("android_merged_assets", appAssets.toString());
    try (Writer w = Files.newBufferedWriter(cfg)) { props.store(w, "generated by tools/AarPrep.java"); }
  }

  // aapt v1 (Android 10) does not understand a few things that aapt2-era AARs contain:
  //  - <id name="x"/> in values files            -> <item type="id" name="x"/>
  //  - <attr format=".." name="android:x"/>      -> <attr name="android:x"/> (format re-declared)
  //  - "@id/x" in layouts before x is defined -> "@+id/x"
  //  - res/navigation/ (unknown resource type)    -> res/xml/, @navigation/ -> @xml/, and an
  //    R.navigation class is added afterwards (see addNavigationClass)
  // Returns the names of the navigation resources that were moved.
  static final Pattern ID_TAG = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*/>");
  /**
   * Two patterns cover both attribute orders, format before name and name before format; each
   * match ends right after the second attribute, so the tag's closing "/>" or ">" is kept.
   */
  static final Pattern ANDROID_ATTR_FMT1 = Pattern.compile("<attr\\s+format=\"[^\"]*\"\\s+name=\"(android:[^\"]+)\"");
  static final Pattern ANDROID_ATTR_FMT2 = Pattern.compile("<attr\\s+name=\"(android:[^\"]+)\"\\s+format=\"[^\"]*\"");

  // aapt2 <macro name="x">value</macro> + @macro/x references: substitute the value (aapt v1 has no macros)
  static final Pattern MACRO = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>", Pattern.DOTALL);
  static final Pattern MACRO_REF = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
  static String inlineMacros(String x, Map<String, String> macros) {
    x = MACRO.matcher(x).replaceAll("");
    for (int i = 0; i < 10 && x.contains("@macro/"); i++) {
      Matcher m = MACRO_REF.matcher(x);
      StringBuilder sb = new StringBuilder();
      while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group())));
      m.appendTail(sb);
      x = sb.toString();
    }
    return x;
  }

  /**
   * Only a <dimen> whose value ends in % or %p matches, e.g. <dimen name="w">50%</dimen> becomes
   * <item type="dimen" format="fraction" name="w">50%</item>; a value like 16dp is left alone.
   */
  static final Pattern DIMEN_FRACTION = Pattern.compile("<dimen\\s+name=\"([^\"]+)\"\\s*>\\s*([-0-9.]+%p?)\\s*</dimen>");

  // aapt2 inline resources: <aapt:attr name="android:animation"><objectAnimator .../></aapt:attr>
  // aapt v1 would keep them as unknown tags. Move each inline element into its own file next to
  // the parent (same resource type and qualifiers), named <parent>__<n>.xml, and point the
  // parent's attribute at it - what aapt2 does internally.
  static final String AAPT_NS = "http://schemas.android.com/aapt";
  static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

  /**
   * Parses the file namespace-aware so aapt:attr is found by its namespace URI whatever prefix the
   * file uses, outlines each inline element into a sibling file, then writes the rewritten
   * document to out.
   */
  static void outlineInlineXml(String xml, Path out) throws IOException {
    try {
      javax.xml.parsers.DocumentBuilderFactory dbf = javax.xml.parsers.DocumentBuilderFactory.newInstance();
      dbf.setNamespaceAware(true);
      org.w3c.dom.Document doc = dbf.newDocumentBuilder().parse(new org.xml.sax.InputSource(new StringReader(xml)));
      String base = out.getFileName().toString().replaceFirst("\\.xml$", "");
      org.w3c.dom.NodeList list = doc.getElementsByTagNameNS(AAPT_NS, "attr");
      // The NodeList from getElementsByTagNameNS is live, so the elements are copied into a plain
      // list before any are removed from the tree.
      List<org.w3c.dom.Element> inl = new ArrayList<>();
      for (int i = 0; i < list.getLength(); i++) inl.add((org.w3c.dom.Element) list.item(i));
      int k = 0;
      for (org.w3c.dom.Element a : inl) {
        if (a.getParentNode() == null) continue;
        org.w3c.dom.Element child = null;
        for (org.w3c.dom.Node c = a.getFirstChild(); c != null; c = c.getNextSibling())
          if (c.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) { child = (org.w3c.dom.Element) c; break; }
        org.w3c.dom.Element parent = (org.w3c.dom.Element) a.getParentNode();
        // The aapt:attr element is removed even when it has no element child, in which case
        // nothing is outlined for it.
        parent.removeChild(a);
        if (child == null) continue;
        // Names are numbered in document order from the parent file's name: in avd.xml the inline
        // elements become avd__0, avd__1, and one nested in avd__0 becomes avd__0__0.
        String name = base + "__" + (k++);
        org.w3c.dom.Document sub = dbf.newDocumentBuilder().newDocument();
        // importNode with deep=true copies the element and its whole subtree into the new
        // document.
        org.w3c.dom.Element root = (org.w3c.dom.Element) sub.importNode(child, true);
        sub.appendChild(root);
        org.w3c.dom.NamedNodeMap rootAttrs = doc.getDocumentElement().getAttributes();
        // The outlined element is no longer under the original root, so its xmlns prefix
        // declarations are copied onto the new root for prefixes like android: to stay bound.
        for (int i = 0; i < rootAttrs.getLength(); i++) {           // keep namespace declarations
          org.w3c.dom.Attr ns = (org.w3c.dom.Attr) rootAttrs.item(i);
          if (ns.getName().startsWith("xmlns:") && !root.hasAttribute(ns.getName()))
            root.setAttributeNS("http://www.w3.org/2000/xmlns/", ns.getName(), ns.getValue());
        }
        outlineInlineXml(toXml(sub), out.resolveSibling(name + ".xml")); // may itself contain aapt:attr
        String attr = a.getAttribute("name");                          // e.g. android:animation
        // The resource type is the parent folder name up to its first "-", e.g. drawable-v24 gives
        // drawable, so the attribute becomes "@drawable/avd__0".
        String type = out.getParent().getFileName().toString().replaceFirst("-.*", "");
        // An android: attribute is set in the Android namespace so the serializer writes it with
        // that prefix bound; any other name is set without a namespace, as written.
        if (attr.startsWith("android:")) parent.setAttributeNS(ANDROID_NS, attr, "@" + type + "/" + name);
        else parent.setAttribute(attr, "@" + type + "/" + name);
      }
      Files.writeString(out, toXml(doc));
    } catch (IOException e) {
      throw e;
    } catch (Exception e) {
      throw new IOException("cannot outline aapt:attr in " + out, e);
    }
  }

  static String toXml(org.w3c.dom.Document d) throws Exception {
    javax.xml.transform.Transformer t = javax.xml.transform.TransformerFactory.newInstance().newTransformer();
    StringWriter w = new StringWriter();
    t.transform(new javax.xml.transform.dom.DOMSource(d), new javax.xml.transform.stream.StreamResult(w));
    return w.toString();
  }

  /**
   * Walks the tree twice: first every values* XML file is scanned for macros so a reference in any
   * file can use a macro defined in another, then each file is written to the same relative path
   * under to, with navigation files moved to xml. Returns the moved graph names.
   */
  static List<String> sanitize(Path from, Path to) throws IOException {
    List<String> nav = new ArrayList<>();
    List<Path> files;
    try (Stream<Path> s = Files.walk(from)) { files = s.filter(Files::isRegularFile).collect(Collectors.toList()); }
    Map<String, String> macros = new HashMap<>();
    for (Path f : files)
      if (f.getParent().getFileName().toString().startsWith("values") && f.toString().endsWith(".xml")) {
        Matcher m = MACRO.matcher(Files.readString(f));
        while (m.find()) macros.put(m.group(1), m.group(2).trim());
      }
    for (Path f : files) {
      Path rel = from.relativize(f);
      // A file directly in the res root has no type folder and gets "".
      String dirName = rel.getNameCount() > 1 ? rel.getName(0).toString() : "";
      Path out = to.resolve(rel);
      if (dirName.equals("navigation") || dirName.startsWith("navigation-")) {
        // navigation and navigation-* keep their qualifiers, e.g. navigation-land/nav.xml goes to
        // xml-land/nav.xml and "nav" is recorded.
        out = to.resolve(dirName.replaceFirst("^navigation", "xml")).resolve(rel.subpath(1, rel.getNameCount()));
        nav.add(f.getFileName().toString().replaceFirst("\\.xml$", ""));
        if (Files.exists(from.resolve(from.relativize(out))))
          throw new IOException("res/xml already has " + out.getFileName() + " (clashes with res/navigation)");
      }
      Files.createDirectories(out.getParent());
      if (f.toString().endsWith(".xml")) {
        String x = Files.readString(f);
        x = inlineMacros(x, macros);
        // References are rewritten in every XML file so they point where the graphs were moved.
        String y = x.replace("@navigation/", "@xml/");
        if (!dirName.startsWith("values")) {
          // Only attribute values that start with @id/ right after the quote are touched, e.g.
          // "@id/title" becomes "@+id/title".
          y = y.replace("\"@id/", "\"@+id/"); // aapt v1 cannot forward-reference an id
        } else {
          // These element rewrites apply only inside values folders, where such declarations live.
          y = ID_TAG.matcher(y).replaceAll("<item type=\"id\" name=\"$1\"/>");
          y = ANDROID_ATTR_FMT1.matcher(y).replaceAll("<attr name=\"$1\"");
          y = ANDROID_ATTR_FMT2.matcher(y).replaceAll("<attr name=\"$1\"");
          y = DIMEN_FRACTION.matcher(y).replaceAll("<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
        }
        // Only non-values XML that mentions the aapt namespace URI is parsed as DOM; everything
        // else is written as the rewritten text.
        if (!dirName.startsWith("values") && y.contains(AAPT_NS)) outlineInlineXml(y, out);
        else Files.writeString(out, y);
      } else {
        // Non-XML files such as images are copied byte for byte.
        Files.copy(f, out, StandardCopyOption.REPLACE_EXISTING);
      }
    }
    return nav;
  }

  // Adds "public static final class navigation" to the app's R.java, with the ids aapt gave
  // the moved graphs in R.xml, so that code can keep using R.navigation.nav_graph.
  static void addNavigationClass(Path rJava, List<String> names) throws IOException {
    String src = Files.readString(rJava);
    // Matches the xml class body up to the first line that is a closing brace at four-space
    // indent, the indentation of nested classes in aapt's R.java.
    Matcher xml = Pattern.compile("public static final class xml \\{(.*?)\\n    \\}", Pattern.DOTALL).matcher(src);
    if (!xml.find()) throw new IOException("no R.xml in " + rJava);
    StringBuilder nav = new StringBuilder("    public static final class navigation {\n");
    for (String line : xml.group(1).split("\n")) {
      Matcher m = Pattern.compile("public static final int (\\w+)=(0x[0-9a-fA-F]+);").matcher(line);
      // Only ids of the moved graphs are copied, keeping the value aapt gave them in R.xml.
      if (m.find() && names.contains(m.group(1)))
        nav.append("        public static final int ").append(m.group(1)).append("=").append(m.group(2)).append(";\n");
    }
    nav.append("    }\n");
    // The last '}' in the file closes class R, so the new class is inserted inside R.
    int end = src.lastIndexOf('}');
    Files.writeString(rJava, src.substring(0, end) + nav + src.substring(end));
  }

  // Library code reads its own R class (androidx.appcompat.R, com.google.android.material.R...).
  // Like the Android Gradle plugin, write one R.java per library holding only the symbols in
  // that AAR's R.txt, with the ids aapt gave them in the final (app) symbol table.
  static void writeLibraryRs(Path appRTxt, Map<String, Path> libs, Path rOut) throws IOException {
    // R.txt lines look like "int attr foo 0x7f010000" or "int[] styleable Bar { 0x1, 0x2 }";
    // splitting into at most 4 keeps the whole array value in one token, keyed here as "attr foo"
    // -> "int 0x7f010000".
    Map<String, String> ids = new HashMap<>(); // "type name" -> "int 0x7f.." / "int[] {..}"
    for (String line : Files.readAllLines(appRTxt)) {
      String[] t = line.split(" ", 4);
      if (t.length == 4) ids.put(t[1] + " " + t[2], t[0] + " " + t[3]);
    }
    int missing = 0;
    for (Map.Entry<String, Path> lib : libs.entrySet()) {
      // A TreeMap orders the inner classes by resource type so the generated source is the same on
      // every run.
      TreeMap<String, StringBuilder> byType = new TreeMap<>();
      for (String line : Files.readAllLines(lib.getValue())) {
        String[] t = line.split(" ", 4);
        // Lines with fewer than three tokens, such as blank ones, are skipped.
        if (t.length < 3) continue;
        String v = ids.get(t[1] + " " + t[2]);
        if (v == null) { missing++; continue; } // symbol of an older dependency version, gone from the merged table
        String[] tv = v.split(" ", 2);
        // Only names come from the library's R.txt; values come from the merged table. An array
        // value loses its braces and is rewrapped as a Java initializer, e.g. "{ 0x1, 0x2 }".
        String value = tv[0].equals("int[]") ? "{ " + tv[1].replaceAll("[{}]", "").trim() + " }" : tv[1];
        byType.computeIfAbsent(t[1], k -> new StringBuilder())
            .append("    public static final ").append(tv[0]).append(' ').append(t[2]).append(" = ").append(value).append(";\n");
      }
      StringBuilder src = new StringBuilder("/* generated by tools/AarPrep.java */\npackage " + lib.getKey() + ";\n\npublic final class R {\n");
      for (Map.Entry<String, StringBuilder> e : byType.entrySet())
        src.append("  public static final class ").append(e.getKey()).append(" {\n").append(e.getValue()).append("  }\n");
      src.append("}\n");
      Path f = rOut.resolve(lib.getKey().replace('.', '/')).resolve("R.java");
      Files.createDirectories(f.getParent());
      Files.writeString(f, src);
    }
    if (missing > 0) System.out.println("[AarPrep] " + missing + " library R.txt symbols are not in the merged resources (left out)");
  }

  // aapt v1 only knows the API-29 framework (Debian's framework-res.apk). Newer AARs reference
  // newer public framework resources (android:attr/lStar, @android:color/system_neutral1_600...).
  // Build a small extra "android" package (aapt -x => package id 0x01) that declares every public
  // resource of the android-all jar's android.R that framework-res.apk lacks, with its real id.
  // Only used at link time; at run time Robolectric uses the real SDK framework.
  static Path buildFrameworkShim(String aapt, Path framework, Path androidAll, Path target) throws Exception {
    // The shim is built once and reused for as long as the file exists.
    Path out = target.resolve("android-shim.apk");
    if (Files.exists(out)) return out;
    Set<String> known = new HashSet<>();
    if (!Files.exists(framework)) throw new IOException(framework + " missing - apt-get install -y aapt android-framework-res");
    Process dump;
    try {
      // aapt's error output is discarded; only the listing of framework-res.apk's resources is
      // read.
      dump = new ProcessBuilder(aapt, "dump", "resources", framework.toString()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
    } catch (IOException e) {
      throw new IOException("cannot run " + aapt + " - install it: apt-get install -y aapt android-framework-res", e);
    }
    try (BufferedReader r = new BufferedReader(new InputStreamReader(dump.getInputStream()))) {
      // A line naming android:attr/foo in its spec entry adds "attr/foo" to the set of resources
      // the API-29 framework already has.
      Pattern spec = Pattern.compile("spec resource 0x[0-9a-f]+ android:([a-z]+/[^:]+):");
      for (String line; (line = r.readLine()) != null; ) { Matcher m = spec.matcher(line); if (m.find()) known.add(m.group(1)); }
    }
    dump.waitFor();
    StringBuilder values = new StringBuilder("<resources>\n"), pub = new StringBuilder();
    int n = 0;
    // A null parent loader makes android.R come only from the android-all jar, not from the
    // launcher's own class path.
    try (java.net.URLClassLoader cl = new java.net.URLClassLoader(new java.net.URL[] {androidAll.toUri().toURL()}, null)) {
      for (String type : List.of("attr", "color", "dimen", "string", "integer", "bool", "id", "style", "drawable", "fraction")) {
        Class<?> c;
        // A type with no R inner class in the jar is skipped.
        try { c = Class.forName("android.R$" + type, false, cl); } catch (ClassNotFoundException e) { continue; }
        Map<Integer, Integer> typeBytes = new HashMap<>();
        for (java.lang.reflect.Field f : c.getDeclaredFields())
          if (f.getType() == int.class) typeBytes.merge((f.getInt(null) >> 16) & 0xff, 1, Integer::sum);
        if (typeBytes.isEmpty()) continue;
        // The byte most fields of the class share is taken as that type's own; ids with any other
        // byte are skipped below.
        int mainTypeByte = Collections.max(typeBytes.entrySet(), Map.Entry.comparingByValue()).getKey();
        for (java.lang.reflect.Field f : c.getDeclaredFields()) {
          if (f.getType() != int.class) continue;
          if (((f.getInt(null) >> 16) & 0xff) != mainTypeByte) continue; // staged (flagged) ids, e.g. 0x01b7xxxx
          // Style field names have underscores where the resource name has dots, e.g.
          // Theme_Material is the style Theme.Material.
          String name = type.equals("style") ? f.getName().replace('_', '.') : f.getName();
          // Resources framework-res.apk already declares are left out, so the shim only adds the
          // newer ones.
          if (known.contains(type + "/" + name)) continue;
          int id = f.getInt(null);
          // Each type gets the smallest definition aapt accepts; the values don't matter since the
          // shim is only linked against.
          switch (type) {
            case "attr": values.append("  <attr name=\"").append(name).append("\" format=\"").append(attrFormat(name)).append("\"/>\n"); break;
            case "color": case "drawable": values.append("  <item type=\"").append(type).append("\" name=\"").append(name).append("\">#00000000</item>\n"); break;
            case "dimen": values.append("  <dimen name=\"").append(name).append("\">0dp</dimen>\n"); break;
            case "string": values.append("  <string name=\"").append(name).append("\">-</string>\n"); break;
            case "integer": values.append("  <integer name=\"").append(name).append("\">0</integer>\n"); break;
            case "bool": values.append("  <bool name=\"").append(name).append("\">false</bool>\n"); break;
            case "fraction": values.append("  <item type=\"fraction\" name=\"").append(name).append("\">0%</item>\n"); break;
            case "id": values.append("  <item type=\"id\" name=\"").append(name).append("\"/>\n"); break;
            case "style": values.append("  <style name=\"").append(name).append("\" parent=\"\"/>\n"); break;
          }
          // The public entry pins the resource to its id from android.R, written as eight hex
          // digits.
          pub.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", type, name, id));
          n++;
        }
      }
    }
    Path dir = target.resolve("android-shim");
    deleteTree(dir);
    Files.createDirectories(dir.resolve("res/values"));
    Files.writeString(dir.resolve("AndroidManifest.xml"), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
    Files.writeString(dir.resolve("res/values/shim.xml"), values + pub.toString() + "</resources>\n");
    System.out.println("[AarPrep] framework shim: " + n + " public resources newer than framework-res.apk");
    // A failed build of the shim stops the script with an IOException.
    if (run(List.of(aapt, "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(),
        "-S", dir.resolve("res").toString(), "-F", out.toString())) != 0) throw new IOException("aapt failed building " + out);
    return out;
  }

  // formats of the few post-API-29 attributes that AndroidX/Material set in XML; others get a wide format
  static String attrFormat(String name) {
    switch (name) {
      case "lStar": return "float";
      default: return "reference|color|dimension|float|integer|boolean|string|fraction";
    }
  }

  // Runs aapt; drops the warnings that the shim package causes (ids beyond the API-29 entry counts).
  static int run(List<String> cmd) throws IOException, InterruptedException {
    Process p;
    try {
      // stderr is merged into stdout so the warning filter below sees both streams.
      p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    } catch (IOException e) {
      throw new IOException("cannot run " + cmd.get(0) + " - install it: apt-get install -y aapt android-framework-res", e);
    }
    int dropped = 0;
    try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
      for (String line; (line = r.readLine()) != null; ) {
        if (line.contains("ResourceType W") || line.startsWith("warning: Package not found for resource #01")) { dropped++; continue; }
        System.out.println(line);
      }
    }
    // waitFor comes after the output was read to its end, so aapt never blocks on a full pipe.
    int rc = p.waitFor();
    if (dropped > 0) System.out.println("[AarPrep] (" + dropped + " aapt warnings about framework-shim ids hidden)");
    return rc;
  }

  /**
   * The file holds one line of path-separator-joined entries; a missing file gives an empty list,
   * and entries not ending in .aar, such as plain jars, are ignored.
   */
  static List<Path> readList(Path f) throws IOException {
    List<Path> out = new ArrayList<>();
    if (!Files.exists(f)) return out;
    for (String s : Files.readString(f).trim().split(File.pathSeparator))
      if (!s.isBlank() && s.endsWith(".aar")) out.add(Paths.get(s.trim()));
    return out;
  }

  interface EntryFilter { boolean accept(String name); }

  static void unzip(Path zip, Path dest, EntryFilter filter) throws IOException {
    try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
      for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
        // Directory entries are skipped; the folders each file needs are created below.
        if (e.isDirectory() || !filter.accept(e.getName())) continue;
        Path out = dest.resolve(e.getName()).normalize();
        // An entry name like ../x that normalizes to a path outside dest makes the whole unzip
        // fail.
        if (!out.startsWith(dest)) throw new IOException("bad zip entry " + e.getName());
        Files.createDirectories(out.getParent());
        Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  static boolean isEmptyDir(Path d) throws IOException {
    try (Stream<Path> s = Files.list(d)) { return s.findAny().isEmpty(); }
  }

  static long newestIn(Path d) throws IOException {
    if (!Files.exists(d)) return 0;
    // The walk includes the folder itself, and a file whose time can't be read counts as 0.
    try (Stream<Path> s = Files.walk(d)) {
      return s.mapToLong(p -> { try { return Files.getLastModifiedTime(p).toMillis(); } catch (IOException e) { return 0; } }).max().orElse(0);
    }
  }

  static void deleteTree(Path d) throws IOException {
    if (!Files.exists(d)) return;
    try (Stream<Path> s = Files.walk(d)) {
      // Reverse order puts every child ahead of its parent, so each folder is already empty when
      // it is deleted.
      for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
    }
  }
}
