#!/bin/bash
# Makes a stand-in machine folder for DALMETIX_ROOT, in place of a Linux machine's view of its
# disk controllers: sbin/lspci prints the `lspci -v` listing of a plain PC (a host bridge, a SATA
# IDE controller with two channels at c000 and c020, an IDE controller), sys/ holds their SCSI
# hosts, linked from sys/bus/pci/devices, with the sysfs files that registering a drive touches
# (they do not react as a kernel would), and disks/ the drive images of the Ports stand-in: the source c020-master.img (host1)
# and the target c000-master.img (host0), 2048 sectors each; gpio is the state of the GPIO
# board's stand-in: source power on, target power off, no button pressed.
set -e
root=${1:?usage: make-root.sh DIR}
mkdir -p "$root/sbin" "$root/disks"

cat > "$root/sbin/lspci" <<'LSPCI'
#!/bin/sh
cat <<'LISTING'
00:00.0 Host bridge: Example Corp. Host Bridge (rev 02)
	Flags: bus master, fast devsel, latency 0

00:1f.2 IDE interface: Example Corp. (Legacy Family) SATA IDE Controller (rev 01) (prog-if 8f [PCI native mode controller])
	Flags: bus master, 66MHz, medium devsel, latency 0, IRQ 19
	I/O ports at c000 [size=8]
	I/O ports at c010 [size=4]
	I/O ports at c020 [size=8]
	I/O ports at c030 [size=4]
	I/O ports at c040 [size=16]
	Kernel driver in use: ata_piix

00:1f.1 IDE interface: Example Corp. (Legacy Family) IDE Controller (rev 01) (prog-if 8a [ISA Compatibility mode-only controller, supports bus mastering])
	Flags: bus master, medium devsel, latency 0, IRQ 18
	I/O ports at f000 [size=16]
	Kernel driver in use: ata_piix

LISTING
LSPCI
chmod +x "$root/sbin/lspci"

devices="$root/sys/devices/pci0000:00"
mkdir -p "$devices/0000:00:1f.2/host0" "$devices/0000:00:1f.2/host1" \
         "$devices/0000:00:1f.1/host2" "$devices/0000:00:1f.1/host3" "$root/sys/bus/pci/devices"
for slot in 0000:00:1f.2 0000:00:1f.1; do
    ln -sfn "../../../devices/pci0000:00/$slot" "$root/sys/bus/pci/devices/$slot"
done
for host in 0 1 2 3; do
    mkdir -p "$root/sys/class/scsi_host/host$host"
    : > "$root/sys/class/scsi_host/host$host/scan"
done
for device in 0:0:0:0 1:0:0:0; do
    mkdir -p "$root/sys/class/scsi_device/$device/device"
    : > "$root/sys/class/scsi_device/$device/device/delete"
done

printf 'stand-in source disk' > "$root/disks/c020-master.img"
: > "$root/disks/c000-master.img"
truncate -s $((2048 * 512)) "$root/disks/c020-master.img" "$root/disks/c000-master.img"

printf '\001' > "$root/gpio"
truncate -s 16 "$root/gpio"
