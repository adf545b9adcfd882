#!/usr/bin/env bash
# Stand-in das impressoras, em CUPS de verdade (Debian, como root): duas filas raw,
# Laser (a padrao) em socket://127.0.0.1:9101 e Termica em socket://127.0.0.1:9100.
# Cada porta e servida por um socat que acrescenta o que recebe a /tmp/impressoras/<fila>.prn.
# Pode ser rodado mais de uma vez.
set -e
if [ "$(command -v cupsd lpr socat xvfb-run | wc -l)" -lt 4 ]; then
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq cups cups-bsd socat xvfb >/dev/null
fi
lpstat -r 2>/dev/null | grep -q 'is running' || cupsd
for i in $(seq 1 30); do
	lpstat -r 2>/dev/null | grep -q 'is running' && break
	sleep 1
done
mkdir -p /tmp/impressoras
for fila in Termica:9100 Laser:9101; do
	nome=${fila%:*} porta=${fila#*:}
	if ! pgrep -f "TCP-LISTEN:$porta," >/dev/null; then
		setsid socat -u "TCP-LISTEN:$porta,bind=127.0.0.1,reuseaddr,fork" "OPEN:/tmp/impressoras/$nome.prn,creat,append" </dev/null >/dev/null 2>&1 &
	fi
	lpadmin -p "$nome" -E -v "socket://127.0.0.1:$porta" 2>/dev/null
done
lpadmin -d Laser
lpstat -v -d
