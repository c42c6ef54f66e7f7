#!/usr/bin/env python3
"""Unpacks the AARs that Maven copied to target/aar (classes into target/classes or
target/test-classes) and makes R and target/resources.ap_ with Debian's aapt."""
import os, re, shutil, subprocess, zipfile

base = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
target = os.path.join(base, "target")
res_dirs, paquetes = [], []

for alcance, clases in (("main", "classes"), ("test", "test-classes")):
    carpeta = os.path.join(target, "aar", alcance)
    destino = os.path.join(target, clases)
    for nombre in sorted(os.listdir(carpeta)) if os.path.isdir(carpeta) else []:
        with zipfile.ZipFile(os.path.join(carpeta, nombre)) as aar:
            for jar in [n for n in aar.namelist() if n == "classes.jar" or re.match(r"libs/.*\.jar$", n)]:
                with zipfile.ZipFile(aar.open(jar)) as z:
                    for n in z.namelist():
                        if n != "META-INF/MANIFEST.MF" and not n.endswith("/"):
                            z.extract(n, destino)
            if alcance != "main":
                continue
            paquetes.append(re.search(r'package="([^"]+)"', aar.read("AndroidManifest.xml").decode()).group(1))
            res = [n for n in aar.namelist() if n.startswith("res/") and not n.endswith("/")]
            if not res:
                continue
            copia = os.path.join(target, "aar", "res", nombre[:-4])
            shutil.rmtree(copia, ignore_errors=True)
            for n in res:
                datos = aar.read(n)
                if re.match(r"res/values[^/]*/.*\.xml$", n):
                    texto = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', datos.decode())
                    datos = "".join(l for l in texto.splitlines(True) if "android:lStar" not in l).encode()
                ruta = os.path.join(copia, n)
                os.makedirs(os.path.dirname(ruta), exist_ok=True)
                with open(ruta, "wb") as f:
                    f.write(datos)
            res_dirs.append(os.path.join(copia, "res"))

r = os.path.join(target, "generated-sources", "r")
os.makedirs(r, exist_ok=True)
orden = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", os.path.join(base, "src/main/AndroidManifest.xml"),
         "-S", os.path.join(base, "src/main/res")]
for d in res_dirs:
    orden += ["-S", d]
orden += ["-I", "/usr/share/android-framework-res/framework-res.apk", "-J", r,
          "-F", os.path.join(target, "resources.ap_"), "--extra-packages", ":".join(sorted(set(paquetes)))]
subprocess.run(orden, check=True)
