#!/usr/bin/env python3
"""Unpacks the Android libraries (AARs) that Maven resolved, for a module whose target/classes stands in for them.

android_libs.py TARGET [--resources SRC_MAIN]

TARGET/aars.txt lists the AAR files (maven-dependency-plugin build-classpath). Each AAR's classes.jar and
libs/*.jar go into TARGET/classes (META-INF/services files merged). With --resources, Debian's aapt packages
SRC_MAIN/res with the AARs' resources into TARGET/classes/resources.ap_ against SRC_MAIN/AndroidManifest.xml,
the R classes are compiled into TARGET/classes (full ones for the app's packages, and for each library package
the names in its R.txt), and com/android/tools/test_config.properties tells Robolectric where all that is.
aapt 10 knows resources up to API 29, so the AARs' resources are first cleaned of what it cannot read.
"""
import io, os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGES = ["com.tordanor.android.ui_mobile", "com.tordanor.android.base_ui", "com.tordanor.android.login_ui",
                "com.tordanor.android.settings_ui", "com.tordanor.android.vod_ui", "com.tordanor.android.apps",
                "com.tordanor.media_ui"]
# The first commit ships this R class itself.
KEEP_R = {"androidx.lifecycle.runtime"}


def unpack(aars, classes):
    services = {}
    for aar in aars:
        with zipfile.ZipFile(aar) as z:
            jars = [n for n in z.namelist() if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar"))]
            for name in jars:
                with zipfile.ZipFile(io.BytesIO(z.read(name))) as jar:
                    for entry in jar.infolist():
                        n = entry.filename
                        if entry.is_dir() or n.endswith("module-info.class") or re.match(r"META-INF/[^/]+\.(SF|RSA|DSA|MF)$", n):
                            continue
                        if n.startswith("META-INF/services/"):
                            services.setdefault(n, []).append(jar.read(n).decode())
                            continue
                        out = os.path.join(classes, n)
                        os.makedirs(os.path.dirname(out), exist_ok=True)
                        with open(out, "wb") as f:
                            f.write(jar.read(n))
    for n, parts in services.items():
        out = os.path.join(classes, n)
        os.makedirs(os.path.dirname(out), exist_ok=True)
        with open(out, "w") as f:
            f.write("\n".join(p.strip() for p in parts) + "\n")


def framework_names():
    dump = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r"spec resource 0x[0-9a-f]+ android:(\w+/\w+):", dump))


class Cleaner:
    """Rewrites one library's res/ so that aapt 10 reads it."""

    def __init__(self, known):
        self.known = known
        self.compat_attrs = set()
        self.macros = {}

    def known_ref(self, ref):
        # ref: ?android:attr/x, ?android:x, @android:type/x
        m = re.match(r"[?@]\*?android:(?:(\w+)/)?(\w+)", ref)
        kind = m.group(1) or "attr"
        return f"{kind}/{m.group(2)}" in self.known

    def bad_refs(self, text):
        return [r for r in re.findall(r"[?@]\*?android:(?:\w+/)?\w+", text) if not self.known_ref(r)]

    def collect_macros(self, text):
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text):
            self.macros[name] = value.strip()

    def expand_macros(self, text):
        return re.sub(r"@macro/([\w.]+)", lambda m: self.macros.get(m.group(1), m.group(0)), text)

    def values(self, text):
        text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", self.expand_macros(text))
        text = re.sub(r'<attr [^>]*?name="(android:\w+)"[^>]*?/>', r'<attr name="\1"/>', text)
        text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        text = re.sub(r'<id name="([^"]+)">\s*</id>', r'<item type="id" name="\1"/>', text)

        def attr(m):
            name = m.group(1)
            if f"attr/{name}" in self.known:
                return m.group(0)
            self.compat_attrs.add(name)
            return f'<attr name="android_{name}"/>'
        text = re.sub(r'<attr name="android:(\w+)"\s*/>', attr, text)
        text = re.sub(r'<attr name="android:(\w+)"\s*>\s*</attr>', attr, text)

        def item(m):
            whole, name, body = m.group(0), m.group(1), m.group(2)
            if name.startswith("android:") and f"attr/{name[8:]}" not in self.known:
                return ""
            return "" if self.bad_refs(body) else whole
        text = re.sub(r'\s*<item name="([^"]+)"[^>]*>(.*?)</item>', item, text, flags=re.S)
        # Plain resources (colors, dimens...) that point at framework resources aapt does not know.
        text = re.sub(r'\s*<(color|dimen|bool|integer|string|drawable) name="[^"]+"[^>]*>([^<]*)</\1>',
                      lambda m: "" if self.bad_refs(m.group(2)) else m.group(0), text)
        text = re.sub(r'<(dimen) name="([^"]+)"([^>]*)>\s*(-?[\d.]+%p?)\s*</dimen>',
                      r'<item name="\2" type="dimen" format="fraction">\4</item>', text)
        text = dedupe_styleables(text)
        return text

    def xml(self, text, path, extra):
        text = self.expand_macros(text)
        def attribute(m):
            name, value = m.group(1), m.group(2)
            if f"attr/{name}" not in self.known or self.bad_refs(value):
                return ""
            return m.group(0)
        text = re.sub(r'\s+android:(\w+)="([^"]*)"', attribute, text)
        text = re.sub(r'\s+(?!android:|xmlns)[\w]+:\w+="([^"]*)"',
                      lambda m: "" if self.bad_refs(m.group(1)) else m.group(0), text)
        text = re.sub(r'"@id/', '"@+id/', text)
        # Inline <aapt:attr> resources go to files of their own.
        n = [0]

        def inline(m):
            n[0] += 1
            base = os.path.splitext(os.path.basename(path))[0]
            kind = os.path.basename(os.path.dirname(path)).split("-")[0]
            name = f"{base}_aapt_{n[0]}"
            body = m.group(2).strip()
            if "xmlns:android" not in body.split(">", 1)[0]:
                body = re.sub(r"^<([\w-]+)", r'<\1 xmlns:android="http://schemas.android.com/apk/res/android"', body)
            extra[(kind, name)] = self.xml(body, path, extra)
            return f'{m.group(1)}="@{kind}/{name}"'
        while "<aapt:attr" in text:
            text, count = re.subn(r'<aapt:attr name="([\w:]+)"\s*>((?:(?!<aapt:attr).)*?)</aapt:attr>',
                                  lambda m: f"<!--AAPT {inline(m)}-->", text, count=1, flags=re.S)
            if not count:
                break
        # Put each moved attribute back on the element that held it.
        while "<!--AAPT " in text:
            new = re.sub(r'(<[\w.:-]+(?:\s+[\w:]+="[^"]*")*)(\s*>)(\s*)<!--AAPT ([^>]*?)-->', r"\1 \4\2\3", text, count=1)
            if new == text:
                break
            text = new
        return text


def dedupe_styleables(text):
    def one(m):
        seen, out = set(), []
        for line in re.split(r"(?=<attr )", m.group(0)):
            n = re.match(r'<attr name="([^"]+)"', line)
            if n and n.group(1) in seen and line.rstrip().endswith("/>"):
                continue
            if n:
                seen.add(n.group(1))
            out.append(line)
        return "".join(out)
    return re.sub(r"<declare-styleable.*?</declare-styleable>", one, text, flags=re.S)


def resources(aars, target, src_main):
    classes = os.path.join(target, "classes")
    work = os.path.join(target, "aar-res")
    shutil.rmtree(work, ignore_errors=True)
    cleaner = Cleaner(framework_names())
    res_dirs, libraries = [], {}
    for i, aar in enumerate(aars):
        with zipfile.ZipFile(aar) as z:
            names = z.namelist()
            manifest = z.read("AndroidManifest.xml").decode() if "AndroidManifest.xml" in names else ""
            package = re.search(r'package="([^"]+)"', manifest)
            if package and "R.txt" in names:
                symbols = z.read("R.txt").decode()
                if symbols.strip():
                    libraries.setdefault(package.group(1), []).append(symbols)
            # Resources for API 30 and later only: aapt 10 cannot read them, and the base ones stand in.
            res = [n for n in names if n.startswith("res/") and not n.endswith("/")
                   and not re.search(r"-v(3\d)\b", n.split("/")[1])]
            if not res:
                continue
            root = os.path.join(work, str(i))
            extra = {}
            for n in res:
                if n.startswith("res/values"):
                    cleaner.collect_macros(z.read(n).decode("utf-8"))
            for n in res:
                data = z.read(n)
                if n.endswith(".xml"):
                    text = data.decode("utf-8")
                    text = cleaner.values(text) if n.startswith("res/values") else cleaner.xml(text, n, extra)
                    data = text.encode("utf-8")
                out = os.path.join(root, n)
                os.makedirs(os.path.dirname(out), exist_ok=True)
                with open(out, "wb") as f:
                    f.write(data)
            for (kind, name), text in extra.items():
                with open(os.path.join(root, "res", kind, name + ".xml"), "w") as f:
                    f.write(text)
            res_dirs.append(os.path.join(root, "res"))
    compat = os.path.join(work, "compat", "res", "values")
    os.makedirs(compat)
    with open(os.path.join(compat, "compat_attrs.xml"), "w") as f:
        f.write("<resources>\n" + "".join(
            f'    <attr name="android_{a}" format="reference|string|integer|boolean|color|float|dimension|fraction"/>\n'
            for a in sorted(cleaner.compat_attrs)) + "</resources>\n")
    res_dirs.append(os.path.dirname(compat))

    gen = os.path.join(target, "r-gen")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    apk = os.path.join(classes, "resources.ap_")
    manifest = os.path.join(src_main, "AndroidManifest.xml")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors", "-M", manifest,
           "-I", FRAMEWORK, "-J", gen, "--output-text-symbols", gen, "-F", apk,
           "--extra-packages", ":".join(APP_PACKAGES), "-S", os.path.join(src_main, "res")]
    for d in res_dirs:
        cmd += ["-S", d]
    subprocess.run(cmd, check=True)

    values = {}
    for line in open(os.path.join(gen, "R.txt")):
        kind, rtype, name, value = line.rstrip("\n").split(" ", 3)
        values[(rtype, name)] = (kind, value)
    # aapt 1 has no navigation type: the app's navigation graphs are staged in res/xml, and each app R class gets
    # R.navigation naming their ids.
    xml_dir = os.path.join(src_main, "res", "xml")
    graphs = sorted(n[:-4] for n in os.listdir(xml_dir) if n.endswith(".xml")) if os.path.isdir(xml_dir) else []
    for package in APP_PACKAGES:
        r_java = os.path.join(gen, *package.split("."), "R.java")
        text = open(r_java).read().rstrip()
        fields = "".join(f"    public static final int {g} = {values[('xml', g)][1]};\n" for g in graphs)
        with open(r_java, "w") as f:
            f.write(text[:-1] + "  public static final class navigation {\n" + fields + "  }\n}\n")
    for package, texts in libraries.items():
        if package in KEEP_R or package in APP_PACKAGES:
            continue
        by_type = {}
        for text in texts:
            for line in text.splitlines():
                kind, rtype, name, value = line.split(" ", 3)
                kind, value = values.get((rtype, name), (kind, value))
                by_type.setdefault(rtype, {})[name] = (kind, value)
        out = os.path.join(gen, *package.split("."), "R.java")
        os.makedirs(os.path.dirname(out), exist_ok=True)
        with open(out, "w") as f:
            f.write(f"package {package};\n\npublic final class R {{\n")
            for rtype, fields in sorted(by_type.items()):
                f.write(f"  public static final class {rtype} {{\n")
                for name, (kind, value) in sorted(fields.items()):
                    if kind == "int[]":
                        value = "new int[]" + value
                    f.write(f"    public static final {kind} {name} = {value};\n")
                f.write("  }\n")
            f.write("}\n")
    for package in KEEP_R:
        shutil.rmtree(os.path.join(gen, *package.split(".")), ignore_errors=True)
    sources = [os.path.join(d, n) for d, _, files in os.walk(gen) for n in files if n.endswith(".java")]
    subprocess.run(["javac", "-J-Xmx2g", "-nowarn", "-encoding", "UTF-8", "--release", "8", "-d", classes] + sources, check=True)

    config = os.path.join(classes, "com", "android", "tools", "test_config.properties")
    os.makedirs(os.path.dirname(config), exist_ok=True)
    with open(config, "w") as f:
        f.write(f"android_resource_apk={apk}\nandroid_merged_manifest={os.path.abspath(manifest)}\n"
                "android_custom_package=com.tordanor.android\n")


def main():
    target = os.path.abspath(sys.argv[1])
    with open(os.path.join(target, "aars.txt")) as f:
        aars = [p for p in f.read().strip().split(os.pathsep) if p]
    classes = os.path.join(target, "classes")
    os.makedirs(classes, exist_ok=True)
    unpack(aars, classes)
    if len(sys.argv) > 3 and sys.argv[2] == "--resources":
        resources(aars, target, os.path.abspath(sys.argv[3]))


main()
