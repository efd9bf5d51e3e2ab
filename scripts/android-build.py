#!/usr/bin/env python3
"""Prepares the Android parts of the Maven build (run by exec-maven-plugin in generate-sources).

Unzips each AAR that maven-dependency-plugin listed: its classes (classes.jar, libs/*.jar) go into
target/classes (test-only AARs into target/test-aar-classes), its res/ and assets/ go to one run of
Debian's aapt with the app's own, which writes R.java for the app, com.scanlibrary and each library
package (same ids) and the resource APK that Robolectric loads.
usage: android-build.py BASEDIR TARGETDIR FRAMEWORK_RES_APK
"""
import os
import re
import subprocess
import sys
import zipfile

basedir, target, framework = sys.argv[1:4]


def aars(listing):
    path = os.path.join(target, listing)
    if not os.path.exists(path):
        return []
    with open(path) as f:
        return [p for p in f.read().strip().split(os.pathsep) if p.endswith(".aar")]


def unzip_jar(jar, into):
    with zipfile.ZipFile(jar) as z:
        for name in z.namelist():
            if not name.endswith("/") and not name.startswith("META-INF/"):
                z.extract(name, into)


def explode(aar, classes_dir):
    name = os.path.basename(aar)[:-len(".aar")]
    out = os.path.join(target, "aars", name)
    if not os.path.isdir(out):
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
    marker = os.path.join(classes_dir, ".aars", name)
    if not os.path.exists(marker):
        jars = [os.path.join(out, "classes.jar")]
        libs = os.path.join(out, "libs")
        if os.path.isdir(libs):
            jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith(".jar")]
        for jar in jars:
            if os.path.exists(jar):
                unzip_jar(jar, classes_dir)
        os.makedirs(os.path.dirname(marker), exist_ok=True)
        open(marker, "w").close()
    return out


res_dirs, asset_dirs, packages = [], [], []
for listing, classes_dir in (("aars-main.txt", os.path.join(target, "classes")),
                             ("aars-test.txt", os.path.join(target, "test-aar-classes"))):
    os.makedirs(classes_dir, exist_ok=True)
    for aar in aars(listing):
        out = explode(aar, classes_dir)
        res = os.path.join(out, "res")
        if os.path.isdir(res) and os.listdir(res):
            res_dirs.append(res)
        assets = os.path.join(out, "assets")
        if os.path.isdir(assets) and os.listdir(assets):
            asset_dirs.append(assets)
        rtxt = os.path.join(out, "R.txt")
        with open(os.path.join(out, "AndroidManifest.xml")) as f:
            package = re.search(r'package="([^"]+)"', f.read()).group(1)
        if os.path.exists(rtxt) and os.path.getsize(rtxt) > 0 and package not in packages:
            packages.append(package)

r_dir = os.path.join(target, "generated-sources", "r")
os.makedirs(r_dir, exist_ok=True)
command = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
           "-M", os.path.join(basedir, "src/main/AndroidManifest.xml"),
           "-I", framework,
           "-S", os.path.join(basedir, "src/main/res")]
for res in res_dirs:
    command += ["-S", res]
app_assets = os.path.join(basedir, "src/main/assets")
for assets in ([app_assets] if os.path.isdir(app_assets) else []) + asset_dirs:
    command += ["-A", assets]
command += ["--extra-packages", ":".join(["com.scanlibrary"] + packages),
            "-J", r_dir, "-F", os.path.join(target, "app-res.apk")]
subprocess.run(command, check=True)
