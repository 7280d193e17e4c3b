#!/system/bin/sh
# Binds the touchscreen to the main display: writes its input port with the built-in display's port
# into the input port associations the input manager reads at start.
file=/vendor/etc/input-port-associations.xml
touch=""
for ev in /dev/input/event*; do
    getevent -pl "$ev" 2>/dev/null | grep -q ABS_MT_POSITION_X || continue
    touch=$(cat "/sys/class/input/${ev##*/}/device/phys" 2>/dev/null)
    [ -n "$touch" ] && break
done
[ -n "$touch" ] || { echo "no touchscreen found"; exit 1; }
display=$(dumpsys SurfaceFlinger --display-id | sed -n '1s/.*port=\([0-9]*\).*/\1/p')
[ -n "$display" ] || display=0
xml="<ports><port display=\"$display\" input=\"$touch\" /></ports>"
if [ "$(cat "$file" 2>/dev/null)" != "$xml" ]; then
    mount -o rw,remount /vendor || exit 1
    echo "$xml" > "$file" || exit 1
    mount -o ro,remount /vendor
    echo "bound $touch to display port $display (applies from the next start)"
else
    echo "$touch already bound to display port $display"
fi
