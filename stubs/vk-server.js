// Stands in for the VK API (api.vk.com/method/*), VK's photo upload server and VK's photo CDN,
// as the app's VkApi.java and VKService.java call them. Data comes from vk-seed.json at start;
// whatever the calls create (messages, uploads, friend requests, bans, reports, devices,
// relation, group membership) is kept in memory while it runs.
// Usage: node vk-server.js [port]   (env VK_PORT, VK_HOST, VK_SEED)
'use strict';
const http = require('http');
const zlib = require('zlib');
const crypto = require('crypto');
const fs = require('fs');
const path = require('path');

const HOST = process.env.VK_HOST || '127.0.0.1';
const PORT = Number(process.argv[2] || process.env.VK_PORT || 1338);
const BASE = `http://${HOST}:${PORT}`;
const seed = JSON.parse(fs.readFileSync(process.env.VK_SEED || path.join(__dirname, 'vk-seed.json'), 'utf8'));
const SECRET = crypto.randomBytes(16).toString('hex');
const now = () => Math.floor(Date.now() / 1000);

// ---- state ----
const users = new Map();      // id -> profile
const tokens = new Map();     // access_token -> user id
for (const u of seed.users) {
  const p = { ...u };
  delete p.token; delete p.app; delete p.hidden;
  p.last_seen_time = now() - (u.seen_ago || 0);
  users.set(u.id, p);
  tokens.set(u.token, u.id);
}
const countries = seed.countries;
const cities = seed.cities;
const messages = [];          // {id, from, to, date, text, attachments, random_id}
const uploads = new Map();    // key -> {owner, bytes, type}
const photos = new Map();     // "owner_id" -> [{id, owner_id, date, album_id, upload?}]
const bans = new Map();       // id -> Set of banned ids
const friendRequests = [];    // {from, to, text, date}
const friends = new Set();    // "a:b" with a<b
const reports = [];           // {from, user_id, type, date}
const devices = new Map();    // user id -> Map(device_id -> {token, device_model, system_version, settings})
const groupMembers = new Map(); // group id -> Set(user ids)
let nextMessageId = 1, nextPhotoId = 1000;

for (const u of seed.users) {
  const list = [];
  for (let i = 0; i < (u.photos || 0); i++) list.push({ id: nextPhotoId++, owner_id: u.id, album_id: -6, date: now() - 86400 * (30 - i) });
  photos.set(u.id, list);
}
for (const m of seed.messages || []) {
  messages.push({ id: nextMessageId++, from: m.from, to: m.to, date: now() - (m.ago || 0), text: m.text, attachments: [], random_id: 0 });
}
for (const g of seed.groupIds || []) groupMembers.set(g, new Set());

// ---- generated images (solid-colour PNGs, made in code) ----
const crcTable = Array.from({ length: 256 }, (_, n) => { let c = n; for (let k = 0; k < 8; k++) c = c & 1 ? 0xedb88320 ^ (c >>> 1) : c >>> 1; return c >>> 0; });
function crc32(buf) { let c = 0xffffffff; for (const b of buf) c = crcTable[(c ^ b) & 0xff] ^ (c >>> 8); return (c ^ 0xffffffff) >>> 0; }
function chunk(type, data) {
  const len = Buffer.alloc(4); len.writeUInt32BE(data.length);
  const td = Buffer.concat([Buffer.from(type, 'ascii'), data]);
  const crc = Buffer.alloc(4); crc.writeUInt32BE(crc32(td));
  return Buffer.concat([len, td, crc]);
}
const pngCache = new Map();
function makePng(size, seedNum) {
  const key = `${size}:${seedNum}`;
  if (pngCache.has(key)) return pngCache.get(key);
  const h = crypto.createHash('md5').update(String(seedNum)).digest();
  const [r, g, b] = [h[0], h[1], h[2]];
  const row = Buffer.alloc(1 + size * 3);
  for (let x = 0; x < size; x++) { row[1 + x * 3] = r; row[2 + x * 3] = g; row[3 + x * 3] = b; }
  const ihdr = Buffer.alloc(13);
  ihdr.writeUInt32BE(size, 0); ihdr.writeUInt32BE(size, 4); ihdr[8] = 8; ihdr[9] = 2;
  const png = Buffer.concat([Buffer.from([137, 80, 78, 71, 13, 10, 26, 10]), chunk('IHDR', ihdr),
    chunk('IDAT', zlib.deflateSync(Buffer.concat(Array(size).fill(row)))), chunk('IEND', Buffer.alloc(0))]);
  pngCache.set(key, png);
  return png;
}
const SIZES = [['s', 75], ['m', 130], ['x', 604], ['y', 807]];
const photoUrl = (ph, px) => ph.upload ? `${BASE}/photos/upload/${ph.upload}` : `${BASE}/photos/${ph.owner_id}_${ph.id}_${px}.png`;
const photoSizes = (ph) => SIZES.map(([type, px]) => ({ type, url: photoUrl(ph, px), width: px, height: px }));
const photoJson = (ph) => ({ id: ph.id, album_id: ph.album_id, owner_id: ph.owner_id, date: ph.date, text: '', sizes: photoSizes(ph) });
function avatar(u, px) {
  const ph = (photos.get(u.id) || [])[0];
  return ph ? photoUrl(ph, px) : `${BASE}/photos/camera_${px}.png`;
}

// ---- helpers ----
class VkError extends Error { constructor(code, msg) { super(msg); this.code = code; } }
const need = (p, name) => { if (p[name] === undefined || p[name] === '') throw new VkError(100, `One of the parameters specified was missing or invalid: ${name} is missing`); return p[name]; };
const intParam = (p, name, def) => { const v = p[name]; if (v === undefined || v === '') return def; const n = Number(v); if (!Number.isInteger(n)) throw new VkError(100, `One of the parameters specified was missing or invalid: ${name} not integer`); return n; };
const getUser = (id) => { const u = users.get(Number(id)); if (!u) throw new VkError(113, 'Invalid user id'); return u; };
const isBanned = (owner, target) => (bans.get(owner) || new Set()).has(target);
const pair = (a, b) => (a < b ? `${a}:${b}` : `${b}:${a}`);
const langTitle = (o, lang) => (String(lang) === '3' && o.title_en ? o.title_en : o.title);

function ageOf(bdate) {
  const parts = String(bdate || '').split('.').map(Number);
  if (parts.length !== 3) return null;
  const d = new Date(), [day, month, year] = parts;
  let age = d.getFullYear() - year;
  if (d.getMonth() + 1 < month || (d.getMonth() + 1 === month && d.getDate() < day)) age--;
  return age;
}

function userJson(u, me, fields, lang) {
  const want = new Set(String(fields || '').split(',').map((s) => s.trim()).filter(Boolean));
  const o = { id: u.id, first_name: u.first_name, last_name: u.last_name, can_access_closed: true, is_closed: false };
  const country = countries.find((c) => c.id === u.country);
  const city = cities.find((c) => c.id === u.city);
  const all = {
    sex: u.sex, bdate: u.bdate, status: u.status || '',
    photo_50: avatar(u, 50), photo_100: avatar(u, 100), photo_200: avatar(u, 200), photo_max: avatar(u, 400), photo_max_orig: avatar(u, 807),
    has_photo: (photos.get(u.id) || []).length ? 1 : 0,
    country: country && { id: country.id, title: langTitle(country, lang) },
    city: city && { id: city.id, title: langTitle(city, lang) },
    interests: u.interests || '', movies: u.movies || '', music: u.music || '', books: u.books || '', activity: u.activity || '',
    occupation: u.occupation, personal: u.personal, schools: u.schools || [],
    universities: u.university ? [{ id: u.university, name: u.university_name || '', faculty: u.faculty || 0, faculty_name: u.faculty_name || '' }] : [],
    relation: u.relation || 0,
    online: u.online ? 1 : 0,
    last_seen: { time: u.last_seen_time, platform: 4 },
    can_write_private_message: u.can_write_private_message === 0 || isBanned(u.id, me) ? 0 : 1,
    can_send_friend_request: u.can_send_friend_request === 0 || isBanned(u.id, me) ? 0 : 1,
    is_friend: friends.has(pair(u.id, me)) ? 1 : 0,
    blacklisted: isBanned(u.id, me) ? 1 : 0,
    blacklisted_by_me: isBanned(me, u.id) ? 1 : 0,
  };
  for (const f of want) {
    if (f === 'education') {
      if (u.university) Object.assign(o, { university: u.university, university_name: u.university_name || '', faculty: u.faculty || 0, faculty_name: u.faculty_name || '' });
    } else if (all[f] !== undefined) o[f] = all[f];
  }
  return o;
}

function messageJson(m, me) {
  return { id: m.id, date: m.date, peer_id: m.from === me ? m.to : m.from, from_id: m.from, out: m.from === me ? 1 : 0,
    text: m.text, random_id: m.random_id, attachments: m.attachments, fwd_messages: [], important: false, is_hidden: false };
}

// The one script VkApi.loadUserDetails sends to `execute`: photos.get(profile album) + users.get(online,last_seen).
const DETAILS_SCRIPT = /^var photos = API\.photos\.get\(\{"v":[\d.]+, "owner_id": (-?\d+), "rev": 1, "album_id": "profile", "count": (\d+)\}\);var users = API\.users\.get\(\{"user_ids": (-?\d+), "fields": "online, last_seen"\}\);\s*var user = users\[0\];return \{"photos": photos, "online": user\.online, "last_seen": user\.last_seen\};$/;

// ---- methods: (params, me) -> response ----
const methods = {
  'users.get'(p, me) {
    const ids = p.user_ids ? String(p.user_ids).split(',').map((s) => s.trim()).filter(Boolean) : [me];
    return ids.filter((id) => users.has(Number(id))).map((id) => userJson(users.get(Number(id)), me, p.fields, p.lang));
  },
  'users.search'(p, me) {
    const count = Math.min(intParam(p, 'count', 20), 1000), offset = intParam(p, 'offset', 0);
    const q = String(p.q || '').toLowerCase();
    let list = [...users.values()].filter((u) => u.id !== me).filter((u) => {
      const age = ageOf(u.bdate);
      if (q && !`${u.first_name} ${u.last_name}`.toLowerCase().includes(q)) return false;
      if (p.country && Number(p.country) && u.country !== Number(p.country)) return false;
      if (p.city && Number(p.city) && u.city !== Number(p.city)) return false;
      if (p.sex && Number(p.sex) && u.sex !== Number(p.sex)) return false;
      if (p.status && Number(p.status) && (u.relation || 0) !== Number(p.status)) return false;
      if (p.age_from && Number(p.age_from) && (age === null || age < Number(p.age_from))) return false;
      if (p.age_to && Number(p.age_to) && (age === null || age > Number(p.age_to))) return false;
      if (p.online === '1' && !u.online) return false;
      if (p.has_photo === '1' && !(photos.get(u.id) || []).length) return false;
      if (p.school && Number(p.school) && !(u.schools || []).some((s) => s.id === Number(p.school))) return false;
      if (p.university && Number(p.university) && u.university !== Number(p.university)) return false;
      if (p.university_faculty && Number(p.university_faculty) && u.faculty !== Number(p.university_faculty)) return false;
      if (p.university_chair && Number(p.university_chair) && u.chair !== Number(p.university_chair)) return false;
      return true;
    });
    // sort=1: by registration date (newest ids first); otherwise by popularity (online, then recently seen)
    list.sort(p.sort === '1' ? (a, b) => b.id - a.id : (a, b) => (b.online - a.online) || (b.last_seen_time - a.last_seen_time));
    return { count: list.length, items: list.slice(offset, offset + count).map((u) => userJson(u, me, p.fields, p.lang)) };
  },
  'database.getCountries'(p) {
    const count = intParam(p, 'count', 100), offset = intParam(p, 'offset', 0);
    const list = countries;
    return { count: list.length, items: list.slice(offset, offset + count).map((c) => ({ id: c.id, title: langTitle(c, p.lang) })) };
  },
  'database.getCities'(p) {
    const countryId = intParam(p, 'country_id');
    if (!countryId) throw new VkError(100, 'One of the parameters specified was missing or invalid: country_id is missing');
    const q = String(p.q || '').toLowerCase(), count = intParam(p, 'count', 100), offset = intParam(p, 'offset', 0);
    const list = cities.filter((c) => c.country_id === countryId)
      .filter((c) => (q ? [c.title, c.title_en].some((t) => t && t.toLowerCase().includes(q)) : (p.need_all === '1' || c.important)));
    return { count: list.length, items: list.slice(offset, offset + count).map((c) => {
      const o = { id: c.id, title: langTitle(c, p.lang) };
      if (c.region) o.region = c.region;
      if (c.important) o.important = 1;
      return o;
    }) };
  },
  execute(p, me) {
    const m = DETAILS_SCRIPT.exec(String(need(p, 'code')).trim());
    if (!m) throw new VkError(12, 'Unable to compile code: only the user details script is served here');
    const owner = getUser(m[1]), u = getUser(m[3]);
    const items = (photos.get(owner.id) || []).filter((ph) => ph.album_id === -6).slice().reverse().slice(0, Number(m[2]));
    return { photos: { count: items.length, items: items.map(photoJson) }, online: u.online ? 1 : 0, last_seen: { time: u.last_seen_time, platform: 4 } };
  },
  'messages.getHistory'(p, me) {
    const peer = Number(p.user_id);
    if (!peer) throw new VkError(100, 'One of the parameters specified was missing or invalid: user_id is missing');
    const count = Math.min(intParam(p, 'count', 20), 200), offset = intParam(p, 'offset', 0);
    const list = messages.filter((m) => (m.from === me && m.to === peer) || (m.from === peer && m.to === me)).sort((a, b) => b.id - a.id);
    return { count: list.length, items: list.slice(offset, offset + count).map((m) => messageJson(m, me)) };
  },
  'messages.getById'(p, me) {
    const ids = String(need(p, 'message_ids')).split(',').map(Number).filter(Number.isInteger);
    const list = messages.filter((m) => ids.includes(m.id) && (m.from === me || m.to === me)).sort((a, b) => b.id - a.id);
    return { count: list.length, items: list.map((m) => messageJson(m, me)) };
  },
  'messages.send'(p, me) {
    const to = getUser(p.user_id).id;
    const text = String(p.message || ''), attachment = String(p.attachment || '');
    if (!text && !attachment) throw new VkError(100, 'One of the parameters specified was missing or invalid: message is empty or invalid');
    if (isBanned(to, me)) throw new VkError(7, 'Permission to perform this action is denied');
    if (users.get(to).can_write_private_message === 0 && !friends.has(pair(to, me))) throw new VkError(902, "Can't send messages to this user due to their privacy settings");
    const rid = intParam(p, 'random_id', 0);
    if (rid) { const dup = messages.find((m) => m.from === me && m.random_id === rid); if (dup) return dup.id; }
    const attachments = [];
    for (const a of attachment.split(',').filter(Boolean)) {
      const am = /^photo(-?\d+)_(\d+)$/.exec(a.trim());
      const ph = am && (photos.get(Number(am[1])) || []).find((x) => x.id === Number(am[2]));
      if (!ph) throw new VkError(100, `One of the parameters specified was missing or invalid: attachment ${a} not found`);
      attachments.push({ type: 'photo', photo: photoJson(ph) });
    }
    const m = { id: nextMessageId++, from: me, to, date: now(), text, attachments, random_id: rid };
    messages.push(m);
    return m.id;
  },
  'photos.getMessagesUploadServer'(p, me) {
    const sig = crypto.createHmac('sha1', SECRET).update(String(me)).digest('hex');
    return { upload_url: `${BASE}/upload/messages?uid=${me}&sig=${sig}`, album_id: -3, user_id: me, group_id: 0 };
  },
  'photos.saveMessagesPhoto'(p, me) {
    const list = JSON.parse(String(need(p, 'photo')) || '[]');
    const server = String(need(p, 'server'));
    if (!Array.isArray(list) || !list.length) throw new VkError(100, 'One of the parameters specified was missing or invalid: photos list is empty');
    const expect = crypto.createHmac('sha1', SECRET).update(`${server}:${p.photo}`).digest('hex');
    if (p.hash !== expect) throw new VkError(121, 'Invalid hash');
    return list.map((item) => {
      const up = uploads.get(item.photo);
      if (!up || up.owner !== me) throw new VkError(100, 'One of the parameters specified was missing or invalid: photo not uploaded by this user');
      const ph = { id: nextPhotoId++, owner_id: me, album_id: -3, date: now(), upload: item.photo };
      photos.get(me).push(ph);
      return photoJson(ph);
    });
  },
  'friends.add'(p, me) {
    const to = getUser(need(p, 'user_id')).id;
    if (to === me) throw new VkError(174, 'Cannot add user himself as friend');
    if (isBanned(to, me)) throw new VkError(175, 'Cannot add this user to friends as they have put you on their blacklist');
    if (isBanned(me, to)) throw new VkError(176, 'Cannot add this user to friends as you put him on blacklist');
    if (friends.has(pair(me, to))) return 2;
    if (friendRequests.some((r) => r.from === to && r.to === me)) { friends.add(pair(me, to)); return 2; }
    if (users.get(to).can_send_friend_request === 0) throw new VkError(15, 'Access denied: user does not accept friend requests');
    const old = friendRequests.find((r) => r.from === me && r.to === to);
    if (old) { old.text = p.text || ''; old.date = now(); return 4; }
    friendRequests.push({ from: me, to, text: String(p.text || ''), date: now() });
    return 1;
  },
  'groups.join'(p, me) {
    const g = intParam(p, 'group_id');
    if (!groupMembers.has(g)) throw new VkError(125, 'Invalid group id');
    groupMembers.get(g).add(me);
    return 1;
  },
  'groups.isMember'(p, me) {
    const g = intParam(p, 'group_id');
    if (!groupMembers.has(g)) throw new VkError(125, 'Invalid group id');
    return groupMembers.get(g).has(Number(p.user_id || me)) ? 1 : 0;
  },
  'users.report'(p, me) {
    const u = getUser(need(p, 'user_id'));
    const type = String(need(p, 'type'));
    if (!['porn', 'spam', 'insult', 'advertisement'].includes(type)) throw new VkError(100, 'One of the parameters specified was missing or invalid: type is invalid');
    reports.push({ from: me, user_id: u.id, type, comment: String(p.comment || ''), date: now() });
    return 1;
  },
  'account.ban'(p, me) {
    const u = getUser(need(p, 'owner_id'));
    if (u.id === me) throw new VkError(15, 'Access denied: you can not ban yourself');
    if (!bans.has(me)) bans.set(me, new Set());
    bans.get(me).add(u.id);
    return 1;
  },
  'account.unban'(p, me) {
    const u = getUser(need(p, 'owner_id'));
    (bans.get(me) || new Set()).delete(u.id);
    return 1;
  },
  'account.getBanned'(p, me) {
    const ids = [...(bans.get(me) || [])];
    return { count: ids.length, items: ids, profiles: ids.map((id) => userJson(users.get(id), me, '', p.lang)) };
  },
  'account.registerDevice'(p, me) {
    const token = String(need(p, 'token')), id = String(need(p, 'device_id'));
    if (!devices.has(me)) devices.set(me, new Map());
    devices.get(me).set(id, { token, device_model: p.device_model || '', system_version: p.system_version || '', settings: p.settings || '' });
    return 1;
  },
  'account.getPushSettings'(p, me) {
    const d = (devices.get(me) || new Map()).get(String(need(p, 'device_id')));
    if (!d) throw new VkError(100, 'One of the parameters specified was missing or invalid: device_id is not registered');
    return { disabled: 0, settings: JSON.parse(d.settings || '{}'), conversations: { count: 0, items: [] } };
  },
  'account.unregisterDevice'(p, me) {
    const id = String(need(p, 'device_id'));
    (devices.get(me) || new Map()).delete(id);
    return 1;
  },
  'account.saveProfileInfo'(p, me) {
    const u = users.get(me);
    let changed = 0;
    if (p.relation !== undefined) {
      const r = intParam(p, 'relation');
      if (r < 0 || r > 8) throw new VkError(100, 'One of the parameters specified was missing or invalid: relation');
      u.relation = r; changed = 1;
    }
    if (p.first_name !== undefined) { u.first_name = String(p.first_name); changed = 1; }
    return { changed };
  },
};

// ---- HTTP ----
function send(res, code, body, type = 'application/json; charset=utf-8') {
  const buf = Buffer.isBuffer(body) ? body : Buffer.from(typeof body === 'string' ? body : JSON.stringify(body));
  res.writeHead(code, { 'Content-Type': type, 'Content-Length': buf.length });
  res.end(buf);
}
function readBody(req) {
  return new Promise((resolve, reject) => {
    const parts = []; let n = 0;
    req.on('data', (d) => { n += d.length; if (n > 20e6) { reject(new Error('too large')); req.destroy(); } else parts.push(d); });
    req.on('end', () => resolve(Buffer.concat(parts)));
    req.on('error', reject);
  });
}
// Minimal multipart/form-data reader: returns [{name, filename, type, data}]
function parseMultipart(buf, contentType) {
  const m = /boundary=(?:"([^"]+)"|([^;]+))/i.exec(contentType || '');
  if (!m) return [];
  const delim = Buffer.from(`--${m[1] || m[2]}`);
  const out = [];
  let pos = buf.indexOf(delim);
  while (pos !== -1) {
    const start = pos + delim.length;
    if (buf.slice(start, start + 2).toString() === '--') break;
    const next = buf.indexOf(delim, start);
    if (next === -1) break;
    const part = buf.slice(start + 2, next - 2);
    const sep = part.indexOf('\r\n\r\n');
    if (sep !== -1) {
      const head = part.slice(0, sep).toString();
      const name = /name="([^"]*)"/i.exec(head), file = /filename="([^"]*)"/i.exec(head), type = /content-type:\s*([^\r\n]+)/i.exec(head);
      out.push({ name: name && name[1], filename: file && file[1], type: type ? type[1].trim() : '', data: part.slice(sep + 4) });
    }
    pos = next;
  }
  return out;
}
const sniff = (b) => (b[0] === 0x89 && b[1] === 0x50 ? 'image/png' : b[0] === 0xff && b[1] === 0xd8 ? 'image/jpeg' : b.slice(8, 12).toString() === 'WEBP' ? 'image/webp' : b.slice(0, 3).toString() === 'GIF' ? 'image/gif' : null);

async function handle(req, res) {
  const url = new URL(req.url, BASE);
  const body = req.method === 'POST' ? await readBody(req) : Buffer.alloc(0);
  let m;
  if ((m = /^\/photos\/(\d+)_(\d+)_(\d+)\.png$/.exec(url.pathname))) return send(res, 200, makePng(Math.min(Number(m[3]), 1024), `${m[1]}_${m[2]}`), 'image/png');
  if ((m = /^\/photos\/camera_(\d+)\.png$/.exec(url.pathname))) return send(res, 200, makePng(Math.min(Number(m[1]), 1024), 'camera'), 'image/png');
  if ((m = /^\/photos\/upload\/([\w-]+)$/.exec(url.pathname))) {
    const up = uploads.get(m[1]);
    return up ? send(res, 200, up.bytes, up.type) : send(res, 404, 'not found', 'text/plain');
  }
  if (url.pathname === '/upload/messages' && req.method === 'POST') {
    // VK's upload server: answers {server, photo, hash}; photo is "[]" when no image came in.
    const uid = Number(url.searchParams.get('uid'));
    const sig = crypto.createHmac('sha1', SECRET).update(String(uid)).digest('hex');
    if (url.searchParams.get('sig') !== sig) return send(res, 200, { error: 'ERR_UPLOAD_BAD_SIGNATURE: invalid upload url' });
    const file = parseMultipart(body, req.headers['content-type']).find((f) => f.name === 'photo' || f.name === 'file');
    const type = file && sniff(file.data);
    let photo = '[]';
    if (type) {
      const key = crypto.randomBytes(8).toString('hex');
      uploads.set(key, { owner: uid, bytes: file.data, type });
      photo = JSON.stringify([{ photo: key, sizes: [], kid: crypto.randomBytes(4).toString('hex') }]);
    }
    const server = 100000 + PORT;
    return send(res, 200, { server, photo, hash: crypto.createHmac('sha1', SECRET).update(`${server}:${photo}`).digest('hex') });
  }
  if ((m = /^\/method\/([\w.]+)$/.exec(url.pathname))) {
    const p = Object.fromEntries(url.searchParams);
    if (req.method === 'POST' && /urlencoded/.test(req.headers['content-type'] || '')) Object.assign(p, Object.fromEntries(new URLSearchParams(body.toString())));
    const request_params = [{ key: 'method', value: m[1] }, ...Object.entries(p).filter(([k]) => k !== 'access_token' && k !== 'code').map(([key, value]) => ({ key, value }))];
    const fail = (code, msg) => send(res, 200, { error: { error_code: code, error_msg: msg, request_params } });
    const fn = methods[m[1]];
    if (!fn) return fail(3, 'Unknown method passed');
    if (!p.access_token) return fail(5, 'User authorization failed: no access_token passed.');
    const me = tokens.get(p.access_token);
    if (!me) return fail(5, 'User authorization failed: invalid access_token (4).');
    try {
      return send(res, 200, { response: fn(p, me) });
    } catch (e) {
      if (e instanceof VkError) return fail(e.code, e.message);
      if (e instanceof SyntaxError) return fail(100, `One of the parameters specified was missing or invalid: ${e.message}`);
      console.error(e);
      return fail(10, 'Internal server error');
    }
  }
  if (url.pathname === '/health') return send(res, 200, { ok: true });
  if (url.pathname === '/reports') return send(res, 200, reports); // what users.report kept, for tests
  return send(res, 404, { error: 'not found' });
}

http.createServer((req, res) => {
  handle(req, res).catch((e) => { console.error(e); if (!res.headersSent) send(res, 500, { error: String(e.message) }); });
}).listen(PORT, HOST, () => console.log(`VK API stand-in on ${BASE}/method/`));
