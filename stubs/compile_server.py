#!/usr/bin/env python3
"""Stand-in for the app's compile server, which can't be had here (Python 3 standard library, openssl).

Serves on 127.0.0.1, port 80 (http) and 443 (https, with a self-signed certificate made at start),
the requests the app sends:
  POST /python/compile_python_version_dir_acc.php   compiler_version, source, input
  GET  /python/output_files.php?uid=...              the files a run left, and /python/files/UID/NAME
  POST /python/list_packages_version.php            compiler_version
  POST /install_compilers/install_package_python_A.php  compiler_version, name, upgrade
Usage: python3 stubs/compile_server.py [DATA_FOLDER]   (default target/compile-server; root for the ports)
"""
import functools, html, json, os, queue, shutil, ssl, subprocess, sys, threading, uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, urlparse

DATA = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else "target/compile-server")
TIME_LIMIT = 6  # seconds a program may run before it is killed
HOSTS = ["compiler-host.example", "backup.compiler-host.example", "localhost"]
IMAGES = (".png", ".jpg", ".jpeg", ".gif", ".svg")
installs = queue.Queue()


def folder(*parts):
    path = os.path.join(DATA, *parts)
    os.makedirs(path, exist_ok=True)
    return path


@functools.lru_cache()
def interpreter(version):
    # python3.X where the machine runs it (a pyenv shim may stand for one it can't run), else python3
    for name in ("python" + version, "python3"):
        path = shutil.which(name)
        if path and subprocess.run([path, "-c", ""], capture_output=True).returncode == 0:
            return path
    return "python3"


def packages_env(version):
    return dict(os.environ, PYTHONPATH=folder("packages", version))


def compile_run(form):
    version, uid = form["compiler_version"], uuid.uuid4().hex
    run_folder = folder("runs", uid)
    source = os.path.join(DATA, "runs", uid + ".py")
    with open(source, "w") as f:
        f.write(form.get("source", ""))
    proc = subprocess.Popen([interpreter(version), source], cwd=run_folder, env=packages_env(version),
                            stdin=subprocess.PIPE, stdout=subprocess.PIPE, stderr=subprocess.STDOUT)
    killed = "0"
    try:
        out, _ = proc.communicate(form.get("input", "").encode(), timeout=TIME_LIMIT)
    except subprocess.TimeoutExpired:
        proc.kill()
        out, _ = proc.communicate()
        killed = "137"
    output = "<pre>" + html.escape(out.decode(errors="replace")) + "</pre>"
    return {"killed": killed + "\n", "output": output, "uid": uid, "num_files": str(len(os.listdir(run_folder)))}


def output_files_page(uid):
    uid = os.path.basename(uid)
    items = []
    for name in sorted(os.listdir(folder("runs", uid))):
        url = "/python/files/%s/%s" % (uid, quote(name))
        if name.lower().endswith(IMAGES):
            items.append('<p>%s<br><img src="%s" style="max-width:100%%"></p>' % (html.escape(name), url))
        else:
            items.append('<p><a href="%s">%s</a></p>' % (url, html.escape(name)))
    return "<!doctype html><html><body>%s</body></html>" % "".join(items)


def list_packages(form):
    version = form["compiler_version"]
    queued = "\n".join(sorted(os.listdir(folder("queue", version))))
    pip = subprocess.run([interpreter(version), "-m", "pip", "list", "--format=freeze"],
                         env=packages_env(version), capture_output=True, text=True)
    return {"queued": queued, "output": str(pip.stdout.split())}


def install_package(form):
    version, name = form["compiler_version"], os.path.basename(form["name"])
    upgrade = form.get("upgrade") == "1"
    queue_folder = folder("queue", version)
    for mark in ("", "_un", "_er"):
        if os.path.exists(os.path.join(queue_folder, name + mark)):
            os.remove(os.path.join(queue_folder, name + mark))
    open(os.path.join(queue_folder, name), "w").close()
    installs.put((version, name, upgrade))
    return {"output": "Package %s has been queued successfully%s. It will be installed shortly."
                      % (name, " for upgrade" if upgrade else "")}


def install_worker():
    while True:
        version, name, upgrade = installs.get()
        command = [interpreter(version), "-m", "pip", "install", "--target", folder("packages", version),
                   "--retries", "1", "--timeout", "5"] + (["--upgrade"] if upgrade else []) + [name]
        pip = subprocess.run(command, capture_output=True, text=True)
        queued = os.path.join(folder("queue", version), name)
        if not os.path.exists(queued):  # taken off the queue meanwhile
            continue
        if pip.returncode == 0:
            os.remove(queued)
        else:
            mark = "_un" if "No matching distribution" in pip.stdout + pip.stderr else "_er"
            os.rename(queued, queued + mark)


class Handler(BaseHTTPRequestHandler):
    def reply(self, body, content_type="text/html; charset=utf-8", status=200):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        length = int(self.headers.get("Content-Length", 0))
        form = {k: v[0] for k, v in parse_qs(self.rfile.read(length).decode(), keep_blank_values=True).items()}
        action = {"/python/compile_python_version_dir_acc.php": compile_run,
                  "/python/list_packages_version.php": list_packages,
                  "/install_compilers/install_package_python_A.php": install_package}.get(self.path)
        if action is None:
            return self.reply(b"Not found", status=404)
        self.reply(json.dumps(action(form)).encode(), "application/json")

    def do_GET(self):
        url = urlparse(self.path)
        parts = url.path.split("/")
        if url.path == "/python/output_files.php":
            self.reply(output_files_page(parse_qs(url.query).get("uid", [""])[0]).encode())
        elif url.path.startswith("/python/files/") and len(parts) == 5:
            path = os.path.join(DATA, "runs", os.path.basename(parts[3]), os.path.basename(parts[4]))
            if not os.path.isfile(path):
                return self.reply(b"Not found", status=404)
            with open(path, "rb") as f:
                self.reply(f.read(), "application/octet-stream")
        else:
            self.reply(b"Not found", status=404)


def main():
    cert, key = os.path.join(folder(), "cert.pem"), os.path.join(DATA, "key.pem")
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "30", "-keyout", key,
                    "-out", cert + ".new", "-subj", "/CN=" + HOSTS[0],
                    "-addext", "subjectAltName=" + ",".join("DNS:" + h for h in HOSTS)],
                   check=True, capture_output=True)
    os.replace(cert + ".new", cert)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    https = ThreadingHTTPServer(("127.0.0.1", 443), Handler)
    https.socket = context.wrap_socket(https.socket, server_side=True)
    threading.Thread(target=https.serve_forever, daemon=True).start()
    threading.Thread(target=install_worker, daemon=True).start()
    ThreadingHTTPServer(("127.0.0.1", 80), Handler).serve_forever()


if __name__ == "__main__":
    main()
