#!/usr/bin/env bash
# Stand-in for the pre-loader's download server, which can't be had here. It builds the stand-in
# application jar, writes metadata.json and webview2.json for it, and serves them over HTTPS on
# 127.0.0.1:443 (openssl s_server, self-signed certificate) and over HTTP on 127.0.0.1:80 for the
# network check (python3 -m http.server). Usage: bash stubs/serve.sh [folder]; it runs until stopped.
set -euo pipefail
stubs=$(cd "$(dirname "$0")" && pwd)
dir=$(mkdir -p "${1:-$stubs/www}" && cd "${1:-$stubs/www}" && pwd)
cd "$dir"
mkdir -p launcherNX/files classes webrt

javac -d classes "$stubs/app/stubapp/StubApp.java"
jar --create --file launcherNX/files/stubapp.jar -C classes .
sha=$(sha1sum launcherNX/files/stubapp.jar | cut -d' ' -f1)
size=$(stat -c %s launcherNX/files/stubapp.jar)

entry() { # name platform
    printf '    {"name": "%s", "platform": "%s", "root": "https://dl.appsite.example/launcherNX/{1}", "download": "files/${jar}", "sha1sum": "%s", "downloadSize": %s}' "$1" "$2" "$sha" "$size"
}
{
    echo '{"entryClass": "stubapp.StubApp", "jvmRevision": "17", "vars": {"jar": "stubapp.jar"}, "files": ['
    entry stubapp-all all; echo ,
    entry stubapp-linux linux; echo ,
    entry stubapp-linux64 linux64; echo ,
    entry stubapp-windows64 windows64; echo ,
    entry stubapp-osx64 osx64; echo
    echo ']}'
} > launcherNX/metadata.json

head -c 4096 /dev/urandom > webrt/webrt.cab
cat > webview2.json <<JSON
{"win64": {"version": "1.0.0.0", "url": "https://dl.appsite.example/webrt/webrt.cab", "altUrl": "https://api.appsite.example/webrt/webrt.cab", "sha1": "$(sha1sum webrt/webrt.cab | cut -d' ' -f1)"}}
JSON

[ -f cert.pem ] || openssl req -x509 -newkey rsa:2048 -nodes -keyout key.pem -out cert.pem -days 30 \
    -subj /CN=dl.appsite.example -addext subjectAltName=DNS:dl.appsite.example,DNS:api.appsite.example 2>/dev/null

python3 -m http.server 80 --bind 127.0.0.1 >http.log 2>&1 &
trap 'kill $! 2>/dev/null' EXIT
openssl s_server -quiet -WWW -accept 127.0.0.1:443 -cert cert.pem -key key.pem
