#!/usr/bin/env node
/*
 * A small stand-in for the AppsDone store's HTTP server, for running and testing the Android
 * app on one machine. It is NOT the real server: no mail, no moderation staff, no real scanner.
 * It keeps its state in memory, answers every call from that state, and listens on 127.0.0.1 only.
 * Node.js 20, built-in modules only; `aapt` (apt package "aapt") reads the uploaded APKs.
 *
 *   node stubs/store-server.js [--port N] [--data DIR] [--seed FILE]
 *
 *   --port N     port to listen on; 0 (the default) takes a free one
 *   --data DIR   folder for uploaded APKs, images and seeded files; default: a fresh temp folder
 *                (removed again on exit)
 *   --seed FILE  JSON file to start from; without it the store starts empty
 *
 * The first line on stdout is the base URL (e.g. http://127.0.0.1:41234); logs go to stderr.
 * Files in the data folder are served at GET /files/{name}.
 *
 * Seed format (every list and every field marked ? is optional):
 *   {
 *     "users":    [{"id", "email", "name", "role"?: "user", "bio"?, "joined"?: ISO date}],
 *     "apps":     [{"slug", "name", "packageName", "category", "developerId", "rating"?, "downloads"?,
 *                   "version"?, "sizeMb"?, "iconBg"?, "iconText"?, "icon"?: file, "description"?,
 *                   "whatsNew"?, "tags"?: [string], "screens"?: [file], "file"?: APK file,
 *                   "publishedAt"?: ISO date, "status"?: "published" | "pending" | "draft" | "rejected"}],
 *     "follows":  [{"follower": userId, "followee": userId}],
 *     "messages": [{"from": userId, "to": userId, "body", "appName"?, "read"?: false}]
 *   }
 * File paths (icon, screens, file) are relative to the seed file's folder; they are copied into
 * the data folder and served as /files/{name}. sizeMb defaults to the APK's size. Messages are
 * listed in seed order, the last one being the newest. stubs/seed-example.json is a tiny example;
 * it names no files, so its apps show letter icons and their downloads answer 404.
 *
 * Sign-in: POST /api/auth/otp/request answers the code in "devCode" (nothing is mailed); verify
 * sets the cookie "sid". A scan advances one step per GET /api/scan/{id}: upload, static, ai,
 * then complete (or failed at the static step when aapt cannot read the file).
 */
'use strict';
const http = require('http'), fs = require('fs'), os = require('os'), path = require('path');
const crypto = require('crypto'), { execFile } = require('child_process');

// ---- options and state --------------------------------------------------------------------

const opts = { port: 0, data: '', seed: '' };
for (let i = 2; i < process.argv.length; i++) {
  const key = process.argv[i].replace(/^--/, '');
  if (!Object.hasOwn(opts, key) || i + 1 >= process.argv.length) { console.error(`usage: node store-server.js [--port N] [--data DIR] [--seed FILE]`); process.exit(2); }
  opts[key] = process.argv[++i];
}
const tempData = !opts.data;
const dataDir = tempData ? fs.mkdtempSync(path.join(os.tmpdir(), 'appsdone-store-')) : path.resolve(opts.data);
fs.mkdirSync(dataDir, { recursive: true });
process.on('exit', () => { if (tempData) fs.rmSync(dataDir, { recursive: true, force: true }); });

const users = new Map();    // id -> {id, email, name, role, bio, joined}
const apps = [];            // {slug, name, packageName, category, developerId, ..., file, status}
const follows = [];         // {follower, followee}
const messages = [];        // {from, to, body, appName, read}, oldest first
const codes = new Map();    // email -> pending sign-in code
const sessions = new Map(); // sid -> user id
const scans = new Map();    // id -> scan
const GRADIENTS = ['from-emerald-500 to-teal-700', 'from-sky-500 to-indigo-700', 'from-amber-400 to-orange-600',
  'from-rose-500 to-pink-700', 'from-violet-500 to-purple-700', 'from-lime-500 to-green-700'];

class HttpError extends Error { constructor(status, message) { super(message); this.status = status; } }
const fail = (status, message) => { throw new HttpError(status, message); };
const randomId = (bytes = 8) => crypto.randomBytes(bytes).toString('hex');
const now = () => new Date().toISOString();
const mb = bytes => Math.round(bytes / 104857.6) / 10;
const initials = name => name.split(/\s+/).filter(Boolean).slice(0, 2).map(w => w[0].toUpperCase()).join('') || '?';

// ---- seed -----------------------------------------------------------------------------------

function copyIn(seedDir, rel, name) {
  const src = path.resolve(seedDir, rel);
  if (!fs.existsSync(src)) throw new Error(`seed file not found: ${src}`);
  const dest = name + path.extname(src).toLowerCase();
  fs.copyFileSync(src, path.join(dataDir, dest));
  return dest;
}

function loadSeed(file) {
  const seed = JSON.parse(fs.readFileSync(file, 'utf8'));
  const dir = path.dirname(path.resolve(file));
  for (const u of seed.users || []) {
    if (!u.id || !u.email || !u.name) throw new Error(`seed user needs id, email and name: ${JSON.stringify(u)}`);
    users.set(String(u.id), { id: String(u.id), email: u.email.toLowerCase(), name: u.name, role: u.role || 'user', bio: u.bio || '', joined: u.joined || now() });
  }
  for (const a of seed.apps || []) {
    if (!a.slug || !a.name || !users.has(String(a.developerId)) || apps.some(x => x.slug === a.slug)) {
      throw new Error(`seed app needs a unique slug, a name and a known developerId: ${a.slug}`);
    }
    const file = a.file ? copyIn(dir, a.file, `${a.slug}-app`) : '';
    apps.push({
      slug: a.slug, name: a.name, packageName: a.packageName || '', category: a.category || 'Others',
      developerId: String(a.developerId), rating: a.rating || 0, downloads: a.downloads || 0, version: a.version || '1.0',
      sizeMb: a.sizeMb != null ? a.sizeMb : file ? mb(fs.statSync(path.join(dataDir, file)).size) : 0,
      iconBg: a.iconBg || GRADIENTS[0], iconText: a.iconText || initials(a.name),
      icon: a.icon ? copyIn(dir, a.icon, `${a.slug}-icon`) : '', description: a.description || '', whatsNew: a.whatsNew || '',
      tags: (a.tags || []).map(String), screens: (a.screens || []).map((s, i) => copyIn(dir, s, `${a.slug}-screen-${i + 1}`)),
      file, publishedAt: a.publishedAt || now(), status: a.status || 'published',
    });
  }
  const known = (...ids) => { if (!ids.every(id => users.has(String(id)))) throw new Error(`seed refers to an unknown user: ${ids}`); };
  for (const f of seed.follows || []) {
    known(f.follower, f.followee);
    follows.push({ follower: String(f.follower), followee: String(f.followee) });
  }
  for (const m of seed.messages || []) {
    known(m.from, m.to);
    messages.push({ from: String(m.from), to: String(m.to), body: m.body || '', appName: m.appName || '', read: !!m.read });
  }
}

// ---- views ----------------------------------------------------------------------------------

const published = () => apps.filter(a => a.status === 'published');
const fileUrl = name => (name ? `/files/${encodeURIComponent(name)}` : '');

function card(a) {
  const dev = users.get(a.developerId);
  return { slug: a.slug, name: a.name, category: a.category, developer: dev ? dev.name : '', rating: a.rating,
    sizeMb: a.sizeMb, downloads: a.downloads, version: a.version, iconUrl: fileUrl(a.icon), iconBg: a.iconBg, iconText: a.iconText };
}

function counted(names) {
  const counts = new Map();
  for (const n of names) counts.set(n, (counts.get(n) || 0) + 1);
  return [...counts].map(([name, count]) => ({ name, count })).sort((x, y) => y.count - x.count || x.name.localeCompare(y.name));
}

function sessionView(u) {
  return { id: u.id, email: u.email, name: u.name, role: u.role, bio: u.bio,
    appsCount: apps.filter(a => a.developerId === u.id).length };
}

function scanView(s, me) {
  const ex = published().find(a => s.info && a.packageName === s.info.packageName);
  const info = s.info || {};
  return { id: s.id, status: s.status, progress: s.progress, stage: s.stage, phase: s.phase, error: s.error,
    appName: info.appName || '', packageName: info.packageName || '', versionName: info.versionName || '', sizeBytes: s.sizeBytes,
    existingApp: ex ? { name: ex.name, version: ex.version, category: ex.category, description: ex.description, isMine: ex.developerId === me.id } : null,
    report: { manifest: { minSdk: info.minSdk || '', targetSdk: info.targetSdk || '', isSigned: !!info.isSigned } } };
}

// ---- scanning -------------------------------------------------------------------------------

function run(args) {
  return new Promise(resolve => execFile('aapt', args, { maxBuffer: 32 << 20 }, (err, stdout, stderr) => resolve({ err, stdout, stderr })));
}

async function analyse(file) {
  const badging = await run(['dump', 'badging', file]);
  const pick = re => (re.exec(badging.stdout) || [])[1] || '';
  const packageName = pick(/^package: name='([^']*)'/m);
  if (!packageName) {
    const why = badging.err && badging.err.code === 'ENOENT' ? 'aapt is not installed' : (badging.stderr.trim().split('\n').pop().split(': ').pop() || 'unknown error');
    throw new Error(`not a readable APK: ${why}`);
  }
  let appName = pick(/^application-label:'([^']*)'/m) || pick(/^application: label='([^']*)'/m);
  if (!appName) { // a literal label (no string resource) only shows in the manifest's XML tree
    const tree = await run(['dump', 'xmltree', file, 'AndroidManifest.xml']);
    appName = (/android:label\([^)]*\)="([^"]*)"/.exec(tree.stdout) || [])[1] || '';
  }
  const list = await run(['list', file]);
  return { packageName, appName, versionName: pick(/versionName='([^']*)'/), minSdk: pick(/^sdkVersion:'([^']*)'/m),
    targetSdk: pick(/^targetSdkVersion:'([^']*)'/m), isSigned: /^META-INF\/[^/\n]+\.(RSA|DSA|EC)$/mi.test(list.stdout) };
}

// One entry per poll: the first GET shows "upload", the fourth shows "complete".
const STEPS = [
  { status: 'running', stage: 'upload', phase: '', progress: 20 },
  { status: 'running', stage: 'static', phase: 'fast', progress: 50 },
  { status: 'running', stage: 'ai', phase: 'deep', progress: 80 },
  { status: 'complete', stage: 'done', phase: 'deep', progress: 100 },
];

async function advance(s) {
  if (s.status === 'complete' || s.status === 'failed') return;
  s.step = Math.min(s.step + 1, STEPS.length - 1);
  Object.assign(s, STEPS[s.step]);
  if (s.step === 0) return;
  try { s.info = await s.analysis; } catch (e) { Object.assign(s, { status: 'failed', error: e.message }); }
}

function multipartFile(buf, contentType, field) {
  const m = /boundary=(?:"([^"]+)"|([^;\s]+))/i.exec(contentType || '');
  if (!/^multipart\/form-data/i.test(contentType || '') || !m) fail(400, 'expected multipart/form-data');
  const delim = Buffer.from(`--${m[1] || m[2]}`), next = Buffer.from(`\r\n--${m[1] || m[2]}`);
  let pos = buf.indexOf(delim);
  while (pos !== -1 && buf.toString('latin1', pos + delim.length, pos + delim.length + 2) !== '--') {
    const headEnd = buf.indexOf('\r\n\r\n', pos);
    const end = headEnd === -1 ? -1 : buf.indexOf(next, headEnd + 4);
    if (end === -1) break;
    const head = buf.toString('utf8', pos, headEnd);
    if ((/[;\s]name="([^"]*)"/i.exec(head) || [])[1] === field) return buf.subarray(headEnd + 4, end);
    pos = end + 2;
  }
  fail(400, `multipart field "${field}" is missing`);
}

// ---- HTTP plumbing --------------------------------------------------------------------------

function readBody(req, limit) {
  return new Promise((resolve, reject) => {
    const chunks = []; let size = 0;
    req.on('data', c => { size += c.length; if (size <= limit) chunks.push(c); });
    req.on('end', () => (size > limit ? reject(new HttpError(413, 'request too large')) : resolve(Buffer.concat(chunks))));
    req.on('error', reject);
  });
}

async function json(req) {
  const raw = (await readBody(req, 1 << 20)).toString('utf8');
  try { const v = raw ? JSON.parse(raw) : {}; return v && typeof v === 'object' ? v : fail(400, 'expected a JSON object'); }
  catch (e) { throw e instanceof HttpError ? e : new HttpError(400, 'invalid JSON'); }
}

function send(res, status, obj, headers = {}) {
  const body = JSON.stringify(obj);
  res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8', 'Content-Length': Buffer.byteLength(body), ...headers });
  res.end(body);
}

function sendFile(res, name, type) {
  const file = path.join(dataDir, path.basename(name || '.'));
  const stat = fs.statSync(file, { throwIfNoEntry: false });
  if (!stat || !stat.isFile()) fail(404, 'file not found');
  res.writeHead(200, { 'Content-Type': type, 'Content-Length': stat.size });
  fs.createReadStream(file).pipe(res);
}

const sidOf = req => (/(?:^|;\s*)sid=([^;]+)/.exec(req.headers.cookie || '') || [])[1];
const currentUser = req => users.get(sessions.get(sidOf(req))) || null;
const signedIn = c => c.me || fail(401, 'sign in first');

function findPublished(slug) {
  return published().find(a => a.slug === slug) || fail(404, 'app not found');
}

function uniqueSlug(name) {
  const base = name.toLowerCase().replace(/[^a-z0-9]+/g, '-').replace(/^-+|-+$/g, '') || 'app';
  let slug = base;
  for (let n = 2; apps.some(a => a.slug === slug); n++) slug = `${base}-${n}`;
  return slug;
}

// ---- routes ---------------------------------------------------------------------------------

const routes = [];
const route = (method, pattern, handler) => routes.push({ method, re: new RegExp(`^${pattern}$`), handler });

route('GET', '/api/apps', c => {
  const q = (c.query.get('q') || '').trim().toLowerCase(), cat = (c.query.get('category') || '').toLowerCase();
  let list = published().filter(a => (!cat || a.category.toLowerCase() === cat) &&
    (!q || [a.name, a.description, a.category, ...a.tags].some(t => t.toLowerCase().includes(q))));
  list.sort(c.query.get('sort') === 'newest' ? (x, y) => y.publishedAt.localeCompare(x.publishedAt) : (x, y) => y.downloads - x.downloads);
  const perPage = Math.min(Math.max(parseInt(c.query.get('perPage'), 10) || 24, 1), 100);
  return { apps: list.slice(0, perPage).map(card) };
});

route('GET', '/api/apps/([^/]+)', c => {
  const a = findPublished(c.params[0]);
  return { app: { ...card(a), description: a.description, whatsNew: a.whatsNew, developerId: a.developerId,
    screens: a.screens.map(s => ({ url: fileUrl(s) })) } };
});

route('GET', '/api/apps/([^/]+)/download', c => {
  const a = findPublished(c.params[0]);
  sendFile(c.res, a.file, 'application/vnd.android.package-archive');
  a.downloads++;
});

route('GET', '/api/stats', () => {
  const list = published();
  return { totalApps: list.length, totalDownloads: list.reduce((n, a) => n + a.downloads, 0), categories: counted(list.map(a => a.category)) };
});

route('GET', '/api/tags', () => ({ tags: counted(published().flatMap(a => a.tags)) }));

route('GET', '/files/([^/]+)', c => {
  const types = { '.png': 'image/png', '.jpg': 'image/jpeg', '.jpeg': 'image/jpeg', '.webp': 'image/webp', '.apk': 'application/vnd.android.package-archive' };
  sendFile(c.res, c.params[0], types[path.extname(c.params[0]).toLowerCase()] || 'application/octet-stream');
});

route('POST', '/api/auth/otp/request', async c => {
  const email = String((await json(c.req)).email || '').trim().toLowerCase();
  if (!/^[^\s@]+@[^\s@]+\.[^\s@]+$/.test(email)) fail(400, 'enter a valid email address');
  const code = String(crypto.randomInt(0, 1000000)).padStart(6, '0');
  codes.set(email, code);
  return { sent: false, devCode: code, message: 'No mail server here: use the code shown.' };
});

route('POST', '/api/auth/otp/verify', async c => {
  const body = await json(c.req), email = String(body.email || '').trim().toLowerCase(), code = String(body.code || '').trim();
  if (!email || !code) fail(400, 'email and code are required');
  if (codes.get(email) !== code) fail(401, 'wrong or expired code');
  codes.delete(email);
  let u = [...users.values()].find(x => x.email === email);
  if (!u) {
    let id; do id = `u${randomId(4)}`; while (users.has(id));
    u = { id, email, name: email.split('@')[0], role: 'user', bio: '', joined: now() };
    users.set(id, u);
  }
  const sid = randomId(24);
  sessions.set(sid, u.id);
  c.headers['Set-Cookie'] = `sid=${sid}; Path=/; HttpOnly; SameSite=Lax`;
  return { user: { id: u.id, email: u.email, name: u.name, role: u.role } };
});

route('GET', '/api/auth/session', c => ({ user: c.me ? sessionView(c.me) : null }));

route('POST', '/api/auth/logout', c => {
  sessions.delete(sidOf(c.req));
  c.headers['Set-Cookie'] = 'sid=; Path=/; HttpOnly; Max-Age=0';
  return { ok: true };
});

route('POST', '/api/auth/profile', async c => {
  const me = signedIn(c), body = await json(c.req);
  if (body.name !== undefined) {
    const name = String(body.name).trim();
    if (!name) fail(400, 'name cannot be empty');
    me.name = name.slice(0, 80);
  }
  if (body.bio !== undefined) me.bio = String(body.bio).trim().slice(0, 500);
  return { user: sessionView(me) };
});

route('GET', '/api/auth/scans', c => {
  const me = signedIn(c);
  return { apps: apps.filter(a => a.developerId === me.id).sort((x, y) => y.publishedAt.localeCompare(x.publishedAt))
    .map(a => ({ slug: a.slug, status: a.status, name: a.name, version: a.version, downloads: a.downloads })) };
});

route('GET', '/api/users/([^/]+)', c => {
  const u = users.get(c.params[0]) || fail(404, 'user not found');
  const own = published().filter(a => a.developerId === u.id);
  return { user: { id: u.id, name: u.name, joined: u.joined, role: u.role, bio: u.bio, uploads: own.length,
    totalDownloads: own.reduce((n, a) => n + a.downloads, 0),
    followers: follows.filter(f => f.followee === u.id).length, following: follows.filter(f => f.follower === u.id).length,
    isFollowing: !!c.me && follows.some(f => f.follower === c.me.id && f.followee === u.id), isSelf: !!c.me && c.me.id === u.id },
  apps: own.sort((x, y) => y.downloads - x.downloads).map(card) };
});

for (const method of ['POST', 'DELETE']) {
  route(method, '/api/users/([^/]+)/follow', c => {
    const me = signedIn(c), id = c.params[0];
    if (!users.has(id)) fail(404, 'user not found');
    if (id === me.id) fail(400, 'you cannot follow yourself');
    const i = follows.findIndex(f => f.follower === me.id && f.followee === id);
    if (method === 'POST' && i === -1) follows.push({ follower: me.id, followee: id });
    if (method === 'DELETE' && i !== -1) follows.splice(i, 1);
    return { followers: follows.filter(f => f.followee === id).length };
  });
}

route('GET', '/api/messages', c => {
  const me = signedIn(c);
  if ((c.query.get('box') || 'inbox') !== 'inbox') fail(400, 'only box=inbox is supported');
  const mine = messages.filter(m => m.to === me.id).reverse();
  const answer = { messages: mine.map(m => ({ otherId: m.from, otherName: (users.get(m.from) || {}).name || '',
    appName: m.appName, body: m.body, read: m.read })), unread: mine.filter(m => !m.read).length };
  mine.forEach(m => { m.read = true; });
  return answer;
});

route('POST', '/api/messages', async c => {
  const me = signedIn(c), body = await json(c.req), text = String(body.body || '').trim(), to = String(body.receiverId || '');
  if (!text) fail(400, 'the message is empty');
  if (!users.has(to)) fail(400, 'unknown receiver');
  messages.push({ from: me.id, to, body: text.slice(0, 4000), appName: String(body.appName || ''), read: false });
  return { ok: true };
});

route('POST', '/api/scan', async c => {
  const me = signedIn(c);
  const data = multipartFile(await readBody(c.req, 256 << 20), c.req.headers['content-type'], 'file');
  if (!data.length) fail(400, 'the file is empty');
  const id = randomId(8), file = `scan-${id}.apk`;
  fs.writeFileSync(path.join(dataDir, file), data);
  const s = { id, owner: me.id, file, sizeBytes: data.length, step: -1, status: 'running', stage: 'upload', phase: '', progress: 5, error: '', info: null };
  s.analysis = analyse(path.join(dataDir, file));
  s.analysis.catch(() => {}); // read by advance(); this only silences the unhandled-rejection warning
  scans.set(id, s);
  return { id };
});

route('GET', '/api/scan/([^/]+)', async c => {
  const me = signedIn(c), s = scans.get(c.params[0]) || fail(404, 'scan not found');
  if (s.owner !== me.id) fail(403, 'this scan belongs to someone else');
  await advance(s);
  return { scan: scanView(s, me) };
});

route('POST', '/api/publish', async c => {
  const me = signedIn(c), body = await json(c.req);
  const s = scans.get(String(body.scanId || '')) || fail(404, 'scan not found');
  if (s.owner !== me.id) fail(403, 'this scan belongs to someone else');
  if (s.status !== 'complete') fail(409, 'the scan is not complete');
  if (s.publishedAs) fail(409, 'this upload is already published');
  const info = s.info, text = k => String(body[k] || '').trim();
  const existing = apps.find(a => a.packageName === info.packageName);
  if (existing && existing.developerId !== me.id) fail(403, `${info.packageName} belongs to another developer`);
  let app = existing;
  if (app) {
    Object.assign(app, { version: info.versionName || app.version, file: s.file, sizeMb: mb(s.sizeBytes) });
    if (text('whatsNew')) app.whatsNew = text('whatsNew');
    if (text('description')) app.description = text('description');
  } else {
    const name = text('name') || info.appName || info.packageName, category = text('category') || 'Others';
    app = { slug: uniqueSlug(name), name, packageName: info.packageName, category, developerId: me.id, rating: 0, downloads: 0,
      version: info.versionName || '1.0', sizeMb: mb(s.sizeBytes), iconBg: GRADIENTS[crypto.createHash('md5').update(name).digest()[0] % GRADIENTS.length],
      iconText: initials(name), icon: '', description: text('description'), whatsNew: text('whatsNew'), tags: [], screens: [],
      file: s.file, publishedAt: now(), status: category === 'Adult' ? 'pending' : 'published' };
    apps.push(app);
  }
  s.publishedAs = app.slug;
  return { app: { slug: app.slug, version: app.version }, moderation: app.status === 'pending', versionAdded: !!existing };
});

// ---- server ---------------------------------------------------------------------------------

const server = http.createServer(async (req, res) => {
  const url = new URL(req.url, 'http://127.0.0.1');
  const c = { req, res, query: url.searchParams, me: currentUser(req), headers: {} };
  try {
    const matches = routes.filter(r => r.re.test(url.pathname));
    const r = matches.find(x => x.method === req.method) || fail(matches.length ? 405 : 404, matches.length ? 'method not allowed' : 'not found');
    try { c.params = r.re.exec(url.pathname).slice(1).map(decodeURIComponent); } catch { fail(400, 'bad URL'); }
    const out = await r.handler(c);
    if (out !== undefined) send(res, 200, out, c.headers);
  } catch (e) {
    if (!(e instanceof HttpError)) console.error(e);
    if (!res.headersSent) send(res, e.status || 500, { error: e instanceof HttpError ? e.message : 'internal error' });
  }
  console.error(`${req.method} ${url.pathname} -> ${res.statusCode}`);
});

try { if (opts.seed) loadSeed(opts.seed); } catch (e) { console.error(`cannot load seed: ${e.message}`); process.exit(1); }
server.listen(Number(opts.port) || 0, '127.0.0.1', () => console.log(`http://127.0.0.1:${server.address().port}`));
for (const sig of ['SIGINT', 'SIGTERM']) process.on(sig, () => process.exit(0));
