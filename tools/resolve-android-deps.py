#!/usr/bin/env python3
"""Regenerates the flat dependency list of android-deps/pom.xml (run by hand when the
AAR roots or their versions change; the build itself never runs this).

Why: androidx POMs (a) pin siblings with exact ranges like [1.8.1], which Maven's
nearest-wins cannot reconcile ("Could not resolve version conflict"), and (b) often
name AARs without <type>aar</type>, so Maven looks for .jar files that don't exist.
Also (c) Kotlin Multiplatform roots carry no classes (their -android/-jvm variants do) and
(d) Gradle's dependency constraints, which androidx POMs carry as <dependencyManagement>,
are ignored by Maven for dependencies.
So we let Maven only *collect* the graph (POMs, no artifacts), take the highest
version of every groupId:artifactId (Gradle's rule), apply the constraints and any BOM,
repeat until stable, drop KMP roots, look up each one's packaging (aar or jar),
and write every node as a direct dependency with <exclusions>*:*</exclusions>.

Usage: python3 tools/resolve-android-deps.py [android-deps/pom.xml]
Roots are read from the pom's <!-- ROOTS --> comment block: g:a:v per line, or
bom:g:a:v for a BOM used like Gradle's platform(). kotlin-stdlib is forced to the
parent's kotlin.version. Set M2_REPO if the local repository is not ~/.m2/repository.
"""
import pathlib, re, subprocess, sys, os

POM = pathlib.Path(sys.argv[1] if len(sys.argv) > 1 else "android-deps/pom.xml")
M2 = pathlib.Path(os.environ.get("M2_REPO", pathlib.Path.home() / ".m2/repository"))
DEP_PLUGIN = "org.apache.maven.plugins:maven-dependency-plugin:3.8.1"
FORCE = {  # versions we decide, not the graph
    ("org.jetbrains.kotlin", "kotlin-stdlib"): None,  # filled from parent's kotlin.version
}
SKIP = {("org.jetbrains.kotlin", "kotlin-stdlib-common"), ("org.jetbrains.kotlin", "kotlin-stdlib-jdk7"),
        ("org.jetbrains.kotlin", "kotlin-stdlib-jdk8")}  # empty/merged into kotlin-stdlib since 1.8/1.9

def vkey(v):
    return [(0, int(x)) if x.isdigit() else (1, x) for x in re.split(r"[.\-]", v)]

def numeric(v):
    return re.match(r"^\d", v) is not None

text = POM.read_text()
entries = re.search(r"<!-- ROOTS\n(.*?)-->", text, re.S).group(1).split()
boms = [e[4:] for e in entries if e.startswith("bom:")]   # bom:g:a:v acts like Gradle's platform(...)
roots = [e for e in entries if not e.startswith("bom:")]
parent = (POM.parent.parent / "pom.xml").read_text()
kotlin_version = re.search(r"<kotlin.version>(.*?)<", parent).group(1)
FORCE[("org.jetbrains.kotlin", "kotlin-stdlib")] = kotlin_version

work = (POM.parent / "target" / "resolve").resolve()
work.mkdir(parents=True, exist_ok=True)
scratch = work / "pom.xml"

def write_scratch(pins):
    mg = "\n".join(f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version><type>{t}</type></dependency>"
                   for (g, a), v in sorted(pins.items()) for t in ("aar", "jar"))
    ds = "\n".join(f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version><type>pom</type></dependency>"
                   for g, a, v in (r.split(":") for r in roots))
    scratch.write_text(f"""<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>
<groupId>scratch</groupId><artifactId>scratch</artifactId><version>1</version>
<dependencyManagement><dependencies>{mg}</dependencies></dependencyManagement>
<dependencies>{ds}</dependencies></project>""")

def module_requirements(g, a, v):
    """Gradle dependency constraints, which androidx POMs carry as <dependencyManagement>
    (Maven ignores those of dependencies; Gradle keeps e.g. all of lifecycle-* at one version)."""
    f = M2 / g.replace(".", "/") / a / v / f"{a}-{v}.pom"
    if not f.exists():
        return []
    dm = re.search(r"<dependencyManagement>(.*?)</dependencyManagement>", f.read_text(), re.S)
    out = []
    for d in re.findall(r"<dependency>(.*?)</dependency>", dm.group(1) if dm else "", re.S):
        gg, aa, vv = (re.search(rf"<{k}>(.*?)</{k}>", d) for k in ("groupId", "artifactId", "version"))
        if gg and aa and vv and numeric(vv.group(1).strip("[]")):
            out.append((gg.group(1), aa.group(1), vv.group(1).strip("[]").split(",")[0]))
    return out

NODE = re.compile(r"([\w.\-]+):([\w.\-]+):(aar|jar|pom|bundle):(?:([\w.\-]+):)?([^:\s()\[\]]+|\[[^\]]*\]):(compile|runtime|provided|test|system)")
pins = {k: v for k, v in FORCE.items()}
for rnd in range(100):
    write_scratch(pins)
    repo = [f"-Dmaven.repo.local={M2}"] if os.environ.get("M2_REPO") else []
    p = subprocess.run(["mvn", "-B", *repo, "-f", str(scratch), f"{DEP_PLUGIN}:tree", "-Dverbose=true",
                        f"-DoutputFile={work}/tree.txt"], capture_output=True, text=True)
    m = re.search(r"Could not resolve version conflict among \[(.*?)\] ->", p.stdout, re.S)
    if m:
        lasts = [c.split(" -> ")[-1].strip() for c in m.group(1).split(", ")]
        g, a = lasts[0].split(":")[:2]
        vers = [l.split(":")[-1].strip("[]").split(",")[0] for l in lasts if l.split(":")[:2] == [g, a]]
        best = max(vers, key=vkey)
        if pins.get((g, a)) == best:
            sys.exit(f"still conflicting after pin {g}:{a}:{best}: {lasts}")
        pins[(g, a)] = best
        print(f"conflict: pin {g}:{a}:{best} (saw {sorted(set(vers), key=vkey)})", flush=True)
        continue
    if p.returncode != 0:
        print(p.stdout[-4000:]); sys.exit("mvn failed")
    seen = {}
    for g, a, t, c, v, s in NODE.findall((work / "tree.txt").read_text()):
        v = v.strip("[]").split(",")[0]
        if g == "scratch" or not numeric(v):
            continue
        seen.setdefault((g, a), set()).add(v)
    newpins = dict(pins)
    for ga, vs in seen.items():
        if ga in FORCE:
            continue
        best = max(vs, key=vkey)
        if ga not in newpins or vkey(best) > vkey(newpins[ga]):
            newpins[ga] = best
    # Gradle constraints (in each androidx POM's <dependencyManagement>) keep library groups aligned,
    # e.g. lifecycle-runtime 2.11.1 requires lifecycle-process 2.11.1 if that is present at all.
    bom_reqs = [r for b in boms for r in module_requirements(*b.split(":"))]
    for (g, a) in list(seen) + [(None, None)]:
        if g is None:
            reqs = bom_reqs
        else:
            v = newpins.get((g, a))
            if not v or not g.startswith("androidx."):
                continue
            reqs = module_requirements(g, a, v)
        for cg, cm, cv in reqs:
            for name in (cm, cm + "-android"):
                if (cg, name) in seen and (cg, name) not in FORCE and vkey(cv) > vkey(newpins.get((cg, name), "0")):
                    newpins[(cg, name)] = cv
    if newpins == pins:
        break
    print(f"round {rnd}: {len(seen)} artifacts, {sum(1 for k in newpins if pins.get(k) != newpins[k])} pins changed", flush=True)
    pins = newpins

# packaging of each chosen version
def packaging(g, a, v):
    pom = M2 / g.replace(".", "/") / a / v / f"{a}-{v}.pom"
    t = pom.read_text() if pom.exists() else ""
    m = re.search(r"<packaging>(.*?)</packaging>", t)
    return m.group(1) if m else "jar"

out = []
for (g, a) in sorted(seen):
    v = pins[(g, a)]
    if (g, a) in SKIP:
        continue
    if (g, f"{a}-android") in seen or (g, f"{a}-jvm") in seen:
        continue  # Kotlin Multiplatform root: its variant carries the classes
    pk = packaging(g, a, v)
    if pk == "pom":
        continue
    t = "aar" if pk == "aar" else "jar"
    out.append(f'    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version><type>{t}</type>'
               f'<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>')

head, rest = text.split("<!-- FLAT-BEGIN (generated by tools/resolve-android-deps.py) -->")
tail = rest.split("<!-- FLAT-END -->")[1]
POM.write_text(head + "<!-- FLAT-BEGIN (generated by tools/resolve-android-deps.py) -->\n" + "\n".join(out) + "\n    <!-- FLAT-END -->" + tail)
print(f"wrote {len(out)} dependencies ({sum('<type>aar' in o for o in out)} AARs) into {POM}")
