#!/system/bin/sh
# Adds a serial (ACM) function to the USB gadget, rebinds the gadget, and hands /dev/ttyGS0 to the
# app's uid ($1). Prints "ACM ready: <port>" on success.
uid="$1"
port=/dev/ttyGS0
g=/config/usb_gadget/g1
[ -n "$uid" ] || { echo "usage: enable_acm.sh <uid>"; exit 2; }
if [ ! -c "$port" ]; then
    [ -d "$g" ] || { echo "no USB gadget at $g"; exit 1; }
    mkdir -p "$g/functions/acm.gs0" || exit 1
    cfg=$(ls -d "$g"/configs/*/ | head -n 1)
    [ -n "$cfg" ] || { echo "no gadget configuration"; exit 1; }
    [ -e "${cfg}acm.gs0" ] || ln -s "$g/functions/acm.gs0" "${cfg}acm.gs0" || exit 1
    udc=$(ls /sys/class/udc | head -n 1)
    echo "" > "$g/UDC"
    echo "$udc" > "$g/UDC" || exit 1
    i=0
    while [ ! -c "$port" ] && [ $i -lt 20 ]; do sleep 0.5; i=$((i + 1)); done
    [ -c "$port" ] || { echo "$port did not appear"; exit 1; }
fi
chown "$uid:$uid" "$port" && chmod 660 "$port" || exit 1
echo "ACM ready: $port"
