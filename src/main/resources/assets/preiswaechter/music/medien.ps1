# Was unter Windows gerade spielt, für ChronoKit (MediaWatcher): liest die Mediensitzungen von Windows
# (GlobalSystemMediaTransportControlsSessionManager, dieselbe Anzeige wie am Lautstärke-Regler) und die Pegel der
# Programme (Core Audio). Schreibt je Sekunde eine Zeile
#   {"sessions":[{"app":…,"title":…,"artist":…,"album":…,"status":"Playing","pos":ms,"end":ms,"upd":ms}],"current":app}
# (ohne Sitzung {"none":true}) und dazwischen etwa zehnmal je Sekunde {"lvl":{"spotify":0.42,"chrome":0.1}}.
# Endet, sobald der Prozess -Parent (das Spiel) endet.
param([int]$Parent)

$ErrorActionPreference = 'Stop'
# UTF-8 ohne BOM, jede Zeile gleich weiter
$out = [System.IO.StreamWriter]::new([Console]::OpenStandardOutput(), [System.Text.UTF8Encoding]::new($false))
$out.AutoFlush = $true
$game = [System.Diagnostics.Process]::GetProcessById($Parent)

# Die Mediensitzungen (WinRT): eine asynchrone Abfrage wird über AsTask abgewartet.
Add-Type -AssemblyName System.Runtime.WindowsRuntime
$null = [Windows.Media.Control.GlobalSystemMediaTransportControlsSessionManager,Windows.Media.Control,ContentType=WindowsRuntime]
$asTask = [System.WindowsRuntimeSystemExtensions].GetMethods() | Where-Object {
    $_.Name -eq 'AsTask' -and $_.GetParameters().Count -eq 1 -and $_.GetParameters()[0].ParameterType.Name -eq 'IAsyncOperation`1'
} | Select-Object -First 1

function Await($operation, [Type]$type) {
    $task = $asTask.MakeGenericMethod($type).Invoke($null, @($operation))
    $null = $task.Wait(-1)
    $task.Result
}

$manager = Await ([Windows.Media.Control.GlobalSystemMediaTransportControlsSessionManager]::RequestAsync()) `
    ([Windows.Media.Control.GlobalSystemMediaTransportControlsSessionManager])

# Die Pegel (Core Audio): je Audiositzung des Standard-Ausgabegeräts der Spitzenpegel, nach Programmname.
Add-Type -TypeDefinition @'
using System;
using System.Collections.Generic;
using System.Diagnostics;
using System.Globalization;
using System.Runtime.InteropServices;
using System.Text;

public static class Pegel {
    [ComImport, Guid("BCDE0395-E52F-467C-8E3D-C4579291692E")]
    class MMDeviceEnumerator {}

    // Nicht gebrauchte Methoden stehen an ihrem Platz, damit die gebrauchten ihre Stelle behalten.
    [ComImport, Guid("A95664D2-9614-4F35-A746-DE8DB63617E6"), InterfaceType(ComInterfaceType.InterfaceIsIUnknown)]
    interface IMMDeviceEnumerator {
        void EnumAudioEndpoints();
        void GetDefaultAudioEndpoint(int dataFlow, int role, out IMMDevice device);
    }

    [ComImport, Guid("D666063F-1587-4E43-81F1-B948E807363F"), InterfaceType(ComInterfaceType.InterfaceIsIUnknown)]
    interface IMMDevice {
        void Activate(ref Guid iid, int context, IntPtr parameters, [MarshalAs(UnmanagedType.IUnknown)] out object found);
    }

    [ComImport, Guid("77AA99A0-1BD6-484F-8BC7-2C654C9A9B6F"), InterfaceType(ComInterfaceType.InterfaceIsIUnknown)]
    interface IAudioSessionManager2 {
        void GetAudioSessionControl();
        void GetSimpleAudioVolume();
        void GetSessionEnumerator(out IAudioSessionEnumerator sessions);
    }

    [ComImport, Guid("E2F5BB11-0570-40CA-ACDD-3AA01277DEE8"), InterfaceType(ComInterfaceType.InterfaceIsIUnknown)]
    interface IAudioSessionEnumerator {
        void GetCount(out int count);
        void GetSession(int index, out IAudioSessionControl2 session);
    }

    [ComImport, Guid("BFB7FF88-7239-4FC9-8FA2-07C950BE9C6D"), InterfaceType(ComInterfaceType.InterfaceIsIUnknown)]
    interface IAudioSessionControl2 {
        void GetState();
        void GetDisplayName();
        void SetDisplayName();
        void GetIconPath();
        void SetIconPath();
        void GetGroupingParam();
        void SetGroupingParam();
        void RegisterAudioSessionNotification();
        void UnregisterAudioSessionNotification();
        void GetSessionIdentifier();
        void GetSessionInstanceIdentifier();
        [PreserveSig] int GetProcessId(out uint process);
    }

    [ComImport, Guid("C02216F6-8C67-4B5B-9D00-D008E73E0064"), InterfaceType(ComInterfaceType.InterfaceIsIUnknown)]
    interface IAudioMeterInformation {
        void GetPeakValue(out float peak);
    }

    static readonly Dictionary<uint, string> names = new Dictionary<uint, string>();

    // {"lvl":{"<programm>":pegel,…}}, oder "", wenn kein Programm Ton hat.
    public static string Levels() {
        IMMDevice device;
        ((IMMDeviceEnumerator) new MMDeviceEnumerator()).GetDefaultAudioEndpoint(0, 1, out device);
        Guid iid = typeof(IAudioSessionManager2).GUID;
        object found;
        device.Activate(ref iid, 23, IntPtr.Zero, out found);
        IAudioSessionEnumerator sessions;
        ((IAudioSessionManager2) found).GetSessionEnumerator(out sessions);
        int count;
        sessions.GetCount(out count);
        var levels = new Dictionary<string, float>();
        for (int i = 0; i < count; i++) {
            IAudioSessionControl2 session;
            sessions.GetSession(i, out session);
            uint process;
            // Die Systemklänge (Prozess 0) und Sitzungen mehrerer Prozesse bleiben weg.
            if (session.GetProcessId(out process) != 0 || process == 0) continue;
            string name;
            if (!names.TryGetValue(process, out name)) {
                try {
                    name = Process.GetProcessById((int) process).ProcessName.ToLowerInvariant();
                } catch (ArgumentException) {
                    continue;
                }
                names[process] = name;
            }
            float peak;
            ((IAudioMeterInformation) session).GetPeakValue(out peak);
            float before;
            if (!levels.TryGetValue(name, out before) || peak > before) levels[name] = peak;
        }
        if (levels.Count == 0) return "";
        var line = new StringBuilder("{\"lvl\":{");
        foreach (var level in levels) {
            if (line.Length > 8) line.Append(',');
            line.Append('"').Append(level.Key.Replace("\\", "\\\\").Replace("\"", "\\\"")).Append("\":")
                .Append(level.Value.ToString("0.####", CultureInfo.InvariantCulture));
        }
        return line.Append("}}").ToString();
    }
}
'@

function Players {
    $sessions = New-Object System.Collections.Generic.List[object]
    foreach ($session in $manager.GetSessions()) {
        try {
            $media = Await ($session.TryGetMediaPropertiesAsync()) `
                ([Windows.Media.Control.GlobalSystemMediaTransportControlsSessionMediaProperties])
        } catch {
            continue
        }
        $timeline = $session.GetTimelineProperties()
        $sessions.Add([pscustomobject]@{
            app    = $session.SourceAppUserModelId
            title  = $media.Title
            artist = $media.Artist
            album  = $media.AlbumTitle
            status = $session.GetPlaybackInfo().PlaybackStatus.ToString()
            pos    = [long]$timeline.Position.TotalMilliseconds
            end    = [long]$timeline.EndTime.TotalMilliseconds
            upd    = $timeline.LastUpdatedTime.ToUnixTimeMilliseconds()
        })
    }
    if ($sessions.Count -eq 0) { return '{"none":true}' }
    $current = $manager.GetCurrentSession()
    $app = ''
    if ($current) { $app = $current.SourceAppUserModelId }
    ConvertTo-Json -Compress -Depth 3 -InputObject @{ sessions = $sessions; current = $app }
}

$next = [DateTime]::MinValue
while (-not $game.HasExited) {
    if ([DateTime]::UtcNow -ge $next) {
        $next = [DateTime]::UtcNow.AddSeconds(1)
        $out.WriteLine((Players))
    }
    try {
        $levels = [Pegel]::Levels()
    } catch {
        # kein Ausgabegerät: keine Pegel
        $levels = ''
    }
    if ($levels) { $out.WriteLine($levels) }
    Start-Sleep -Milliseconds 100
}
