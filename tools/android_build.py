#!/usr/bin/env python3
"""Android build step run by Maven (phase generate-sources).

1. Unzips the AARs that maven-dependency-plugin copied to target/aars/{main,test}: their classes
   go to target/classes (test-only AARs to target/test-classes), their res/ to target/aar-res/<name>.
2. Rewrites those res/ folders into the forms Debian's aapt (Android 10) accepts, keeping their meaning.
3. Builds target/android-shim.apk: the post-API-29 `android:` resources the AARs use, with their SDK 35 ids.
4. Runs aapt over src/main/res and every AAR's res: R.java for the app, a small R for each library
   package (its own R.txt names only), and target/resources.ap_ that Robolectric loads.
usage: android_build.py <project dir> <android-all jar> <build dir>
"""
import glob, os, re, shutil, subprocess, sys, zipfile

base, android_all, target = sys.argv[1], sys.argv[2], sys.argv[3]
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
APP_PACKAGE = 'com.mivedor.wedding.planner.organizer'


def unzip_classes(aar, dest):
    with zipfile.ZipFile(aar) as z:
        jars = [n for n in z.namelist() if n == 'classes.jar' or (n.startswith('libs/') and n.endswith('.jar'))]
        for n in jars:
            tmp = os.path.join(target, 'tmp.jar')
            with open(tmp, 'wb') as f:
                f.write(z.read(n))
            with zipfile.ZipFile(tmp) as j:
                for m in j.namelist():
                    if m.endswith('.class') and m != 'module-info.class' and not m.startswith('META-INF/'):
                        j.extract(m, dest)
            os.remove(tmp)


def unpack():
    main = {os.path.basename(a): a for a in glob.glob(os.path.join(target, 'aars/main/*.aar'))}
    test = {os.path.basename(a): a for a in glob.glob(os.path.join(target, 'aars/test/*.aar'))}
    libs = []
    for name, aar in sorted(main.items()):
        unzip_classes(aar, os.path.join(target, 'classes'))
        out = os.path.join(target, 'aar-res', name[:-4])
        shutil.rmtree(out, ignore_errors=True)
        with zipfile.ZipFile(aar) as z:
            names = z.namelist()
            for n in names:
                if n.startswith('res/') or n in ('AndroidManifest.xml', 'R.txt'):
                    z.extract(n, out)
        package = re.search(r'package="([^"]+)"', open(os.path.join(out, 'AndroidManifest.xml')).read()).group(1)
        rtxt = os.path.join(out, 'R.txt')
        if os.path.exists(rtxt) and os.path.getsize(rtxt) > 0:
            libs.append((package, out))
    for name, aar in sorted(test.items()):
        if name not in main:
            unzip_classes(aar, os.path.join(target, 'test-classes'))
    return libs


def rewrite(path, fn):
    with open(path, encoding='utf-8') as f:
        text = f.read()
    new = fn(text)
    if new != text:
        with open(path, 'w', encoding='utf-8') as f:
            f.write(new)


def fix_res(res):
    macros = {}
    for path in glob.glob(os.path.join(res, 'values*/*.xml')):
        for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', open(path, encoding='utf-8').read()):
            macros[m.group(1)] = m.group(2)

    def values(text):
        text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        text = re.sub(r'<id name="([^"]+)">\s*</id>', r'<item type="id" name="\1"/>', text)
        text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', text)
        text = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r'<attr \1', text)
        text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
        text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', text)
        return text

    def inline(text):
        return re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros[m.group(1)], text)

    for path in glob.glob(os.path.join(res, '*/*.xml')):
        folder = os.path.basename(os.path.dirname(path))
        if folder.startswith('values'):
            rewrite(path, lambda t: inline(values(t)))
        else:
            rewrite(path, lambda t: inline(re.sub(r'@id/', '@+id/', t)))


def framework_names():
    out = subprocess.run(['aapt', 'dump', 'resources', FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r'spec resource 0x[0-9a-f]+ android:(\w+/\w+)', out))


def sdk_ids(kind):
    out = subprocess.run(['javap', '-constants', '-cp', android_all, 'android.R$' + kind], capture_output=True, text=True).stdout
    return {m.group(1): int(m.group(2)) for m in re.finditer(r'int (\w+) = (-?\d+);', out)}


def build_shim(res_dirs):
    used = set()
    for res in res_dirs:
        for path in glob.glob(os.path.join(res, '*/*.xml')):
            text = open(path, encoding='utf-8').read()
            used |= {('attr', n) for n in re.findall(r'\sandroid:(\w+)\s*=', text)}
            used |= {('attr', n) for n in re.findall(r'name="android:(\w+)"', text)}
            used |= {('attr', n) for n in re.findall(r'\?android:(?:attr/)?(\w+)', text)}
            used |= set(re.findall(r'@android:(\w+)/(\w+)', text))
    have = framework_names()
    missing = sorted(u for u in used if '/'.join(u) not in have)
    ids = {}
    publics, defs = [], []
    for kind, name in missing:
        if kind not in ids:
            ids[kind] = sdk_ids(kind)
        if name not in ids[kind]:
            continue
        publics.append('<public type="%s" name="%s" id="0x%08x"/>' % (kind, name, ids[kind][name]))
        defs.append({
            'attr': '<attr name="%s" format="reference|string|integer|boolean|color|float|dimension|fraction"/>',
            'color': '<color name="%s">#ff000000</color>',
            'dimen': '<dimen name="%s">0dp</dimen>',
            'style': '<style name="%s"/>',
            'id': '<item type="id" name="%s"/>',
            'string': '<string name="%s"></string>',
            'integer': '<integer name="%s">0</integer>',
            'bool': '<bool name="%s">false</bool>',
            'drawable': '<drawable name="%s">#00000000</drawable>',
        }[kind] % name)
    shim = os.path.join(target, 'android-shim')
    shutil.rmtree(shim, ignore_errors=True)
    os.makedirs(os.path.join(shim, 'res/values'))
    with open(os.path.join(shim, 'AndroidManifest.xml'), 'w') as f:
        f.write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
    with open(os.path.join(shim, 'res/values/public.xml'), 'w') as f:
        f.write('<resources>\n%s\n%s\n</resources>\n' % ('\n'.join(defs), '\n'.join(publics)))
    apk = os.path.join(target, 'android-shim.apk')
    run(['aapt', 'package', '-f', '-x', '-M', os.path.join(shim, 'AndroidManifest.xml'),
         '-S', os.path.join(shim, 'res'), '-F', apk])
    return apk


def run(cmd):
    with open(os.path.join(target, 'aapt.log'), 'a') as log:
        p = subprocess.run(cmd, stdout=log, stderr=subprocess.PIPE, text=True)
        errors = [l for l in p.stderr.splitlines() if 'is beyond type entryCount' not in l]
        log.write('\n'.join(errors) + '\n')
    if p.returncode != 0:
        sys.stderr.write('\n'.join(errors) + '\n')
        sys.exit(p.returncode)


def library_r(libs, symbols_file):
    symbols = {}
    for line in open(symbols_file):
        parts = line.split(' ', 3)
        symbols[(parts[1], parts[2])] = line
    root = os.path.join(target, 'generated-sources/r')
    for package, out in libs:
        if package == APP_PACKAGE:
            continue
        classes = {}
        for line in open(os.path.join(out, 'R.txt')):
            parts = line.split(' ', 3)
            if len(parts) < 4 or (parts[1], parts[2]) not in symbols:
                continue
            ty, kind, name, value = symbols[(parts[1], parts[2])].rstrip('\n').split(' ', 3)
            value = value.replace('{', '{ ').replace('}', ' }') if ty == 'int[]' else value
            decl = '    public static %s %s = %s;' % (ty, name, value.strip())
            classes.setdefault(kind, []).append(decl if ty == 'int' else decl.replace('= {', '= new int[] {'))
        folder = os.path.join(root, package.replace('.', '/'))
        os.makedirs(folder, exist_ok=True)
        with open(os.path.join(folder, 'R.java'), 'w') as f:
            f.write('package %s;\n\npublic final class R {\n' % package)
            for kind, decls in sorted(classes.items()):
                f.write('  public static final class %s {\n%s\n  }\n' % (kind, '\n'.join(decls)))
            f.write('}\n')


def main():
    libs = unpack()
    res_dirs = [os.path.join(out, 'res') for _, out in libs if os.path.isdir(os.path.join(out, 'res'))]
    for res in res_dirs:
        fix_res(res)
    shim = build_shim(res_dirs)
    gen = os.path.join(target, 'generated-sources/r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    symbols = os.path.join(target, 'R.txt')
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-crunch', '--no-version-vectors',
           '-M', os.path.join(base, 'src/main/AndroidManifest.xml'), '-I', FRAMEWORK, '-I', shim,
           '-S', os.path.join(base, 'src/main/res')]
    for res in res_dirs:
        cmd += ['-S', res]
    if os.path.isdir(os.path.join(base, 'src/main/assets')):
        cmd += ['-A', os.path.join(base, 'src/main/assets')]
    cmd += ['-J', gen, '--output-text-symbols', target, '-F', os.path.join(target, 'resources.ap_')]
    run(cmd)
    library_r(libs, symbols)


main()
