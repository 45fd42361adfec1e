#!/usr/bin/env python3
"""Readies the Maven build of this Android app; run before `mvn`.

1. Installs Debian's aapt and android-framework-res when they are missing.
2. Maven puts no AAR on a class path: every dependency that is served only as an AAR gets its
   classes.jar (with libs/*.jar) written as <artifact>-<version>.jar beside the .aar in the local
   repository, so that the plain jar dependency resolves. Skipped while pom.xml is unchanged.
3. Runs aapt over src/main/res and every AAR's res/, which writes the resource apk and the R
   classes of the libraries (the app's own R.java is hand-written and kept), and the
   test_config.properties through which Robolectric finds them.
"""
import glob, hashlib, os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT = os.path.join(ROOT, "target", "aapt")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
MISSING = re.compile(r"([\w.\-]+):([\w.\-]+):jar:([\w.\-]+)")
# The hand-written R classes stay; aapt's copies of them are left out of the compile.
OWN_R = ["org.privaza.app", "androidx.viewpager"]


def mvn(*args, cwd=ROOT, check=False):
    p = subprocess.run(["mvn", "-B", *args], cwd=cwd, capture_output=True, text=True)
    if check and p.returncode != 0:
        sys.exit(p.stdout[-6000:] + p.stderr[-3000:])
    return p.stdout + p.stderr


def local_repo():
    out = mvn("-q", "help:evaluate", "-Dexpression=settings.localRepository", "-DforceStdout")
    return re.sub(r"\x1b\[[0-9;]*m", "", out).strip().splitlines()[-1]


def artifact_dir(repo, g, a, v):
    return os.path.join(repo, *g.split("."), a, v)


def fetch_aars(coords):
    """Resolves the AARs of the given artifacts in one Maven run."""
    work = os.path.join(ROOT, "target", "aar-fetch")
    os.makedirs(work, exist_ok=True)
    deps = "".join(
        f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>"
        "<type>aar</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>"
        "</exclusion></exclusions></dependency>" for g, a, v in coords)
    with open(os.path.join(work, "pom.xml"), "w") as f:
        f.write('<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
                "<groupId>local</groupId><artifactId>aar-fetch</artifactId><version>1</version>"
                f"<dependencies>{deps}</dependencies></project>")
    mvn("dependency:resolve", cwd=work, check=True)


def write_jar(aar, jar):
    """classes.jar of the AAR plus the classes of its libs/*.jar, as one jar."""
    seen = set()
    with zipfile.ZipFile(aar) as src, zipfile.ZipFile(jar + ".tmp", "w", zipfile.ZIP_DEFLATED) as dst:
        inner = [n for n in src.namelist() if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar"))]
        for name in inner:
            tmp = jar + ".inner"
            with open(tmp, "wb") as f:
                f.write(src.read(name))
            with zipfile.ZipFile(tmp) as z:
                for entry in z.namelist():
                    if entry not in seen and not entry.endswith("/"):
                        seen.add(entry)
                        dst.writestr(entry, z.read(entry))
            os.remove(tmp)
        if not inner:
            dst.writestr("META-INF/MANIFEST.MF", "Manifest-Version: 1.0\n")
    os.replace(jar + ".tmp", jar)


def ready_dependencies(repo):
    stamp = os.path.join(ROOT, "target", "bootstrap.stamp")
    digest = hashlib.sha256(open(os.path.join(ROOT, "pom.xml"), "rb").read()).hexdigest()
    if os.path.exists(stamp) and open(stamp).read() == digest:
        return
    for _ in range(10):
        out = mvn("dependency:resolve", "-DincludeScope=test")
        failed = out.split("could not be resolved:", 1)[1].split(": Could not", 1)[0] if "could not be resolved:" in out else ""
        missing = sorted({m for m in MISSING.findall(failed)
                          if not os.path.exists(os.path.join(artifact_dir(repo, *m), f"{m[1]}-{m[2]}.jar"))})
        if "BUILD SUCCESS" in out:
            break
        if not missing:
            sys.exit(out[-8000:])
        print(f"bootstrap: {len(missing)} AAR dependencies", flush=True)
        fetch_aars(missing)
        for g, a, v in missing:
            d = artifact_dir(repo, g, a, v)
            for marker in glob.glob(os.path.join(d, "*.lastUpdated")):
                os.remove(marker)
            write_jar(os.path.join(d, f"{a}-{v}.aar"), os.path.join(d, f"{a}-{v}.jar"))
    else:
        sys.exit("bootstrap: dependencies did not resolve")
    os.makedirs(os.path.dirname(stamp), exist_ok=True)
    with open(stamp, "w") as f:
        f.write(digest)


def aar_list(repo):
    """The AARs whose classes are on the test class path, as (group, artifact, version, path)."""
    listing = os.path.join(ROOT, "target", "dependencies.txt")
    mvn("dependency:list", "-DincludeScope=test", f"-DoutputFile={listing}", check=True)
    result = {}
    for line in open(listing):
        parts = line.strip().split(":")
        if len(parts) >= 5 and parts[2] == "jar":
            g, a, v = parts[0], parts[1], parts[3]
            aar = os.path.join(artifact_dir(repo, g, a, v), f"{a}-{v}.aar")
            if os.path.exists(aar):
                result[(g, a)] = (g, a, v, aar)
    return list(result.values())


def fix_values(text):
    # aapt v1 knows neither <id name=.../> nor android:lStar (framework-res here is API 29).
    text = re.sub(r"<id name=\"([^\"]+)\"\s*/>", r'<item type="id" name="\1"/>', text)
    text = re.sub(r"<item name=\"android:lStar\">[^<]*</item>", "", text)
    return text.replace('<attr name="android:lStar"', '<attr format="float" name="android_lStar"')


def run_aapt(repo):
    shutil.rmtree(OUT, ignore_errors=True)
    res_dirs, asset_dirs, packages = [], [], []
    for g, a, v, aar in aar_list(repo):
        dest = os.path.join(OUT, "aars", f"{g}-{a}")
        with zipfile.ZipFile(aar) as z:
            for name in z.namelist():
                if (name.startswith("res/") or name.startswith("assets/")) and not name.endswith("/"):
                    path = os.path.join(dest, name)
                    os.makedirs(os.path.dirname(path), exist_ok=True)
                    data = z.read(name)
                    if name.startswith("res/values") and name.endswith(".xml"):
                        data = fix_values(data.decode("utf-8")).encode("utf-8")
                    with open(path, "wb") as f:
                        f.write(data)
            manifest = z.read("AndroidManifest.xml").decode("utf-8", "replace")
        package = re.search(r'package="([^"]+)"', manifest)
        if os.path.isdir(os.path.join(dest, "res")):
            res_dirs.append(os.path.join(dest, "res"))
            if package and package.group(1) not in OWN_R:
                packages.append(package.group(1))
        if os.path.isdir(os.path.join(dest, "assets")):
            asset_dirs.append(os.path.join(dest, "assets"))
    gen = os.path.join(OUT, "gen")
    os.makedirs(gen)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", os.path.join(ROOT, "src/main/AndroidManifest.xml"), "-I", FRAMEWORK,
           "-S", os.path.join(ROOT, "src/main/res")]
    for d in res_dirs:
        cmd += ["-S", d]
    for d in [os.path.join(ROOT, "src/main/assets")] + asset_dirs:
        cmd += ["-A", d]
    cmd += ["--custom-package", "org.privaza.app", "--extra-packages", ":".join(sorted(set(packages))), "-J", gen,
            "-F", os.path.join(OUT, "resources.apk")]
    p = subprocess.run(cmd, capture_output=True, text=True)
    if p.returncode != 0:
        sys.exit("aapt failed:\n" + p.stderr[-8000:])
    for own in OWN_R:
        r = os.path.join(gen, *own.split("."), "R.java")
        if os.path.exists(r):
            os.remove(r)
    config = os.path.join(OUT, "test-config", "com", "android", "tools")
    os.makedirs(config)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write(f"android_merged_manifest={ROOT}/src/main/AndroidManifest.xml\n"
                f"android_resource_apk={OUT}/resources.apk\n"
                "android_custom_package=org.privaza.app\n")


def main():
    if not shutil.which("aapt") or not os.path.exists(FRAMEWORK):
        subprocess.run(["apt-get", "update", "-qq"], check=True)
        subprocess.run(["apt-get", "install", "-y", "-qq", "aapt", "android-framework-res"], check=True)
    repo = local_repo()
    ready_dependencies(repo)
    run_aapt(repo)


if __name__ == "__main__":
    main()
