#!/usr/bin/env bash
# Stand-in set-up for this machine, not part of the program. Idempotent. It installs Chromium, its
# driver and Xvfb; puts the driver in WebDriverManager's cache behind a script that runs it as an
# unprivileged user (Chromium will not start as root without --no-sandbox); serves the ADA audit's
# script (HTMLCS.js from npm's html_codesniffer) over HTTPS on this machine in place of its web host;
# starts ChromeDriver as the stand-in WebDriver server on http://localhost:9515; then runs the
# command it is given with that environment.
# Usage: bash stubs/standins.sh COMMAND [ARGS...]
set -euo pipefail
state=/var/tmp/example-web-automator-standins
mkdir -p "$state"
listening() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

need=()
command -v chromium >/dev/null || need+=(chromium)
command -v chromedriver >/dev/null || need+=(chromium-driver)
command -v Xvfb >/dev/null || need+=(xvfb)
command -v openssl >/dev/null || need+=(openssl)
if [ ${#need[@]} -gt 0 ]; then
    apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q "${need[@]}"
fi

# WebDriverManager takes the driver from its cache when told the version.
version=$(chromedriver --version | awk '{print $2}')
export WDM_CACHEPATH="$state/wdm" WDM_CHROMEDRIVERVERSION="$version"
driver="$WDM_CACHEPATH/chromedriver/linux64/$version/chromedriver"
mkdir -p "$(dirname "$driver")"
printf '#!/bin/sh\nexec setpriv --reuid=nobody --regid=nogroup --clear-groups /usr/bin/chromedriver "$@"\n' > "$driver"
chmod 755 "$driver"

export DISPLAY=:99
if ! pgrep -x Xvfb >/dev/null; then
    rm -f /tmp/.X99-lock /tmp/.X11-unix/X99
    nohup Xvfb :99 -screen 0 1920x1080x24 >/dev/null 2>&1 &
fi

# The audit's script host: https://squizlabs.github.io/HTML_CodeSniffer/build/HTMLCS.js
web="$state/htmlcs"
if [ ! -f "$web/HTML_CodeSniffer/build/HTMLCS.js" ]; then
    mkdir -p "$web/HTML_CodeSniffer/build"
    (cd "$state" && npm pack -q html_codesniffer@2.5.1 >/dev/null && tar -xzf html_codesniffer-2.5.1.tgz package/build/HTMLCS.js)
    mv "$state/package/build/HTMLCS.js" "$web/HTML_CodeSniffer/build/"
fi
if [ ! -f "$state/host.crt" ]; then
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=squizlabs.github.io \
        -addext subjectAltName=DNS:squizlabs.github.io -addext basicConstraints=critical,CA:TRUE \
        -keyout "$state/host.key" -out "$state/host.crt" 2>/dev/null
fi
mkdir -p /etc/chromium/policies/managed
printf '{"CACertificates": ["%s"]}\n' "$(openssl x509 -in "$state/host.crt" -outform DER | base64 -w0)" \
    > /etc/chromium/policies/managed/example-web-automator-standin.json
grep -q ' squizlabs.github.io$' /etc/hosts || echo '127.0.0.1 squizlabs.github.io' >> /etc/hosts
if ! listening 443; then
    (cd "$web" && nohup openssl s_server -quiet -accept 443 -cert "$state/host.crt" -key "$state/host.key" -WWW >/dev/null 2>&1 &)
fi

# The stand-in WebDriver server.
if ! listening 9515; then
    nohup setpriv --reuid=nobody --regid=nogroup --clear-groups /usr/bin/chromedriver --port=9515 >/dev/null 2>&1 &
fi
for _ in $(seq 50); do listening 443 && listening 9515 && [ -S /tmp/.X11-unix/X99 ] && break; sleep 0.2; done

exec "$@"
