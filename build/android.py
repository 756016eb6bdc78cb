#!/usr/bin/env python3
"""The Android part of the Maven build, run by exec-maven-plugin at generate-sources.

1. Mirrors the sources that sources.list names into target/src (one link a file), so the
   compilers see only what the build lists, and drops the last build's kapt output (with its
   classes), which would keep Hilt from generating its component again.
2. Puts the classes of the AARs that Maven resolved (target/aars.txt, target/test-aars.txt)
   on the class path: their classes.jar and libs/*.jar unpacked into target/classes
   (target/test-classes for the test-only ones).
3. Compiles the AARs' resources and src/main/res with Debian's aapt2 and links them with
   src/main/AndroidManifest.xml into target/resources.ap_ and the R classes
   (target/generated-sources/r), then writes the test_config.properties Robolectric reads.
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, "target")
JAVA = os.path.join(ROOT, "src", "main", "java")
RES = os.path.join(ROOT, "src", "main", "res")
MANIFEST = os.path.join(ROOT, "src", "main", "AndroidManifest.xml")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
AAPT2 = shutil.which("aapt2") or "/usr/bin/aapt2"


def run(*cmd, **kw):
    result = subprocess.run(list(cmd), capture_output=True, text=True, **kw)
    if result.returncode != 0:
        sys.stderr.write(result.stdout + result.stderr)
        sys.exit("failed: " + " ".join(cmd[:3]))
    return result.stdout


def read_list(name):
    path = os.path.join(TARGET, name)
    if not os.path.exists(path):
        return []
    return [p for p in open(path).read().strip().split(os.pathsep) if p]


def mirror_sources():
    out = os.path.join(TARGET, "src")
    shutil.rmtree(out, ignore_errors=True)
    for line in open(os.path.join(ROOT, "sources.list")):
        entry = line.split("#", 1)[0].strip()
        if not entry:
            continue
        path = os.path.join(JAVA, entry)
        if os.path.isdir(path):
            files = [os.path.join(path, f) for f in sorted(os.listdir(path))]
        elif os.path.isfile(path):
            files = [path]
        else:
            sys.exit("sources.list names a missing path: " + entry)
        for f in files:
            if f.endswith((".kt", ".java")) and os.path.isfile(f):
                link = os.path.join(out, os.path.relpath(f, JAVA))
                os.makedirs(os.path.dirname(link), exist_ok=True)
                if not os.path.exists(link):
                    os.symlink(f, link)


def drop_kapt_output():
    """Removes the last build's kapt output and the classes javac made of it. Hilt finds its own
    earlier output on kapt's class path (the processed-root sentinel, the aggregated deps) and then
    generates no component, so every kapt run starts from none."""
    gen = os.path.join(TARGET, "generated-sources", "kapt", "compile")
    classes = os.path.join(TARGET, "classes")
    for src in glob.glob(os.path.join(gen, "**", "*.java"), recursive=True):
        base = os.path.join(classes, glob.escape(os.path.relpath(src, gen)[:-len(".java")]))
        for f in glob.glob(base + ".class") + glob.glob(base + "$*.class"):
            os.remove(f)
    shutil.rmtree(gen, ignore_errors=True)


def unpack_classes(aars, dest):
    stamp = os.path.join(dest, ".aars")
    key = "\n".join(aars)
    if os.path.exists(stamp) and open(stamp).read() == key:
        return
    os.makedirs(dest, exist_ok=True)
    for aar in aars:
        with zipfile.ZipFile(aar) as z:
            for name in z.namelist():
                if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                    tmp = os.path.join(TARGET, "tmp.jar")
                    with open(tmp, "wb") as f:
                        f.write(z.read(name))
                    with zipfile.ZipFile(tmp) as jar:
                        for entry in jar.namelist():
                            if entry.endswith("/") or entry == "META-INF/MANIFEST.MF":
                                continue
                            if entry.startswith("META-INF/") and entry.endswith((".SF", ".RSA", ".DSA")):
                                continue
                            jar.extract(entry, dest)
                    os.remove(tmp)
    open(stamp, "w").write(key)


def extra_android_package():
    """The public android.R entries of android-all that the API 29 framework-res lacks, under their ids."""
    out = os.path.join(TARGET, "android-extra", "extra.apk")
    if os.path.exists(out):
        return out
    work = os.path.dirname(out)
    os.makedirs(os.path.join(work, "res", "values"), exist_ok=True)
    have = {}
    for line in run(AAPT2, "dump", "resources", FRAMEWORK).splitlines():
        m = re.match(r"\s*resource 0x([0-9a-f]{8}) (\w+)/(\S+)", line)
        if m:
            have[(m.group(2), m.group(3).replace(".", "_"))] = m.group(1)
    type_ids = {}
    for (t, _), rid in have.items():
        type_ids.setdefault(t, rid[2:4])
    jar = read_list("android-all.txt")[0]
    types = ["attr", "color", "dimen", "id", "string", "integer", "bool"]
    listing = run("javap", "-constants", "-cp", jar, *["android.R$" + t for t in types])
    kinds = {"attr": '<attr name="%s" format="reference|string|integer|boolean|color|float|dimension|fraction"/>',
             "color": '<color name="%s">#00000000</color>', "dimen": '<dimen name="%s">0dp</dimen>',
             "id": '<item type="id" name="%s"/>', "string": '<string name="%s"></string>',
             "integer": '<integer name="%s">0</integer>', "bool": '<bool name="%s">false</bool>'}
    values, publics, current = [], [], None
    for line in listing.splitlines():
        m = re.match(r"public final class android\.R\$(\w+)", line.strip())
        if m:
            current = m.group(1)
            continue
        m = re.match(r"\s*public static final int (\w+) = (-?\d+);", line)
        if not m or current is None:
            continue
        name, rid = m.group(1), int(m.group(2)) & 0xffffffff
        if (current, name) in have:
            continue
        if type_ids.get(current) not in (None, "%02x" % ((rid >> 16) & 0xff)):
            continue
        values.append(kinds[current] % name)
        publics.append('<public type="%s" name="%s" id="0x%08x"/>' % (current, name, rid))
    with open(os.path.join(work, "res", "values", "values.xml"), "w") as f:
        f.write("<resources>\n" + "\n".join(values + publics) + "\n</resources>\n")
    with open(os.path.join(work, "AndroidManifest.xml"), "w") as f:
        f.write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
    run(AAPT2, "compile", "--dir", os.path.join(work, "res"), "-o", os.path.join(work, "res.zip"))
    run(AAPT2, "link", "-x", "-o", out, "-I", FRAMEWORK, "--manifest", os.path.join(work, "AndroidManifest.xml"),
        os.path.join(work, "res.zip"))
    return out


def compile_aar_res(aar):
    """Compiles an AAR's res/ (macros inlined) into a zip; returns (zip or None, manifest package)."""
    name = os.path.basename(aar)[:-4]
    work = os.path.join(TARGET, "aar-res", name)
    out = work + ".zip"
    with zipfile.ZipFile(aar) as z:
        package = re.search(r'package="([^"]+)"', z.read("AndroidManifest.xml").decode()).group(1)
        entries = [e for e in z.namelist() if e.startswith("res/") and not e.endswith("/")]
        if not entries:
            return None, package
        if os.path.exists(out):
            return out, package
        shutil.rmtree(work, ignore_errors=True)
        for e in entries:
            z.extract(e, work)
    files = glob.glob(os.path.join(work, "res", "*", "*"))
    macros = {}
    for f in files:
        if f.endswith(".xml") and "/values" in f:
            text = open(f, encoding="utf-8").read()
            for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', text):
                macros[m.group(1)] = m.group(2).strip()
    if macros:
        def expand(value):
            while value.startswith("@macro/"):
                value = macros[value[len("@macro/"):]]
            return value
        pattern = re.compile(r"@macro/([A-Za-z0-9_.]+)")
        for f in files:
            if not f.endswith(".xml"):
                continue
            text = open(f, encoding="utf-8").read()
            new = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
            new = pattern.sub(lambda m: expand(m.group(0)), new)
            if new != text:
                open(f, "w", encoding="utf-8").write(new)
    run(AAPT2, "compile", "--dir", os.path.join(work, "res"), "-o", out)
    return out, package


def link_resources(aars, extra):
    compiled, packages = [], []
    for aar in reversed(aars):
        zipped, package = compile_aar_res(aar)
        packages.append(package)
        if zipped:
            compiled.append(zipped)
    app_res = os.path.join(TARGET, "app-res.zip")
    if os.path.exists(app_res):
        os.remove(app_res)
    if os.path.isdir(RES):
        run(AAPT2, "compile", "--dir", RES, "-o", app_res)
    r_dir = os.path.join(TARGET, "generated-sources", "r")
    shutil.rmtree(r_dir, ignore_errors=True)
    os.makedirs(r_dir)
    apk = os.path.join(TARGET, "resources.ap_")
    cmd = [AAPT2, "link", "-o", apk, "-I", FRAMEWORK, "-I", extra, "--manifest", MANIFEST,
           "--auto-add-overlay", "--no-version-vectors", "--java", r_dir,
           "--extra-packages", ":".join(sorted(set(packages)))]
    for z in compiled:
        cmd += ["-R", z]
    if os.path.exists(app_res):
        cmd += ["-R", app_res]
    run(*cmd)
    package = re.search(r'package="([^"]+)"', open(MANIFEST).read()).group(1)
    config = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
                % (MANIFEST, apk, package))


def main():
    os.makedirs(TARGET, exist_ok=True)
    mirror_sources()
    if sys.argv[1:] != ["none"]:  # -Dkapt.phase=none: no kapt run, its last output stays
        drop_kapt_output()
    aars = read_list("aars.txt")
    test_only = [a for a in read_list("test-aars.txt") if a not in aars]
    unpack_classes(aars, os.path.join(TARGET, "classes"))
    unpack_classes(test_only, os.path.join(TARGET, "test-classes"))
    link_resources(aars, extra_android_package())


if __name__ == "__main__":
    main()
