// Was auf dem Mac gerade spielt, für ChronoKit (MediaWatcher): fragt Spotify und Apple Music über ihre
// Skript-Schnittstelle (JavaScript für Automation, osascript -l JavaScript). Schreibt je Sekunde eine Zeile
//   {"sessions":[{"app":…,"title":…,"artist":…,"album":…,"status":"Playing","pos":ms,"end":ms,"upd":ms}],"current":app}
// (spielt keins: {"none":true}); Programme, deren Abfrage der Mac nicht erlaubt (Automation), stehen unter "denied".
// Läuft, bis ChronoKit es beendet.
ObjC.import('AppKit');

// Spotify gibt die Länge in Millisekunden, Apple Music in Sekunden.
const PLAYERS = [
    {name: 'Spotify', id: 'com.spotify.client', lengthMs: length => length},
    {name: 'Music', id: 'com.apple.Music', lengthMs: length => length * 1000},
];

function report(line) {
    $.NSFileHandle.fileHandleWithStandardOutput.writeData($(line + '\n').dataUsingEncoding($.NSUTF8StringEncoding));
}

// Nur ein laufendes Programm wird gefragt; sonst würde die Frage es starten.
function running(player) {
    return $.NSRunningApplication.runningApplicationsWithBundleIdentifier(player.id).count > 0;
}

function session(player, denied) {
    try {
        const app = Application(player.id);
        const state = app.playerState();
        if (state !== 'playing' && state !== 'paused') return null;
        const track = app.currentTrack;
        return {
            app: player.id,
            title: track.name(),
            artist: track.artist(),
            album: track.album(),
            status: state === 'playing' ? 'Playing' : 'Paused',
            pos: Math.round(app.playerPosition() * 1000),
            end: Math.round(player.lengthMs(track.duration())),
            upd: Date.now(),
        };
    } catch (error) {
        // -1743/-1744: der Nutzer hat die Automation (noch) nicht erlaubt.
        if (error.errorNumber === -1743 || error.errorNumber === -1744) denied.push(player.name);
        else report(player.name + ': ' + error.message);
        return null;
    }
}

function run() {
    for (;;) {
        const sessions = [], denied = [];
        for (const player of PLAYERS) {
            if (!running(player)) continue;
            const found = session(player, denied);
            if (found) sessions.push(found);
        }
        const playing = sessions.find(found => found.status === 'Playing');
        const line = sessions.length ? {sessions: sessions, current: (playing || sessions[0]).app} : {none: true};
        if (denied.length) line.denied = denied;
        report(JSON.stringify(line));
        delay(1);
    }
}
