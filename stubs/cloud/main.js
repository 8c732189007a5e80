// Stands in for the dating app's backend logic: the Parse Cloud Code functions that the app calls
// through ParseCloud (UserSession.java, AuthorizeRunnable.java), written from those calls.
// Classes (master-key only): AppUser (one per VK user the backend knows), AuthSession (the
// `auth-token` header's value -> AppUser), Request (one row per sender->receiver pair;
// type 0 message, 1 like, 2 match).
'use strict';
/* global Parse */
const crypto = require('crypto');

const VK_API_URL = process.env.VK_API_URL || 'http://127.0.0.1:1338/method/';
const VK_FIELDS = 'photo_200,photo_max_orig,country,city,interests,movies,music,books,education,universities,schools,' +
  'bdate,activity,sex,occupation,is_friend,personal,can_write_private_message,can_send_friend_request,relation,online,last_seen';
const SEARCH_PAGE = 20;
const M = { useMasterKey: true };

const fail = (code, msg) => { throw new Parse.Error(code, msg); };
const int = (v, def = 0) => (Number.isInteger(Number(v)) && v !== null && v !== '' && v !== undefined ? Number(v) : def);

async function vkCall(method, params) {
  const url = new URL(method, VK_API_URL);
  for (const [k, v] of Object.entries({ v: '5.120', ...params })) if (v !== undefined && v !== null) url.searchParams.set(k, String(v));
  let body;
  try {
    body = await (await fetch(url)).json();
  } catch (e) {
    fail(Parse.Error.CONNECTION_FAILED, `VK API unreachable: ${e.message}`);
  }
  if (body.error) fail(401, `VK: ${body.error.error_msg}`);
  return body.response;
}

// VK profile JSON (users.get with VK_FIELDS) -> AppUser fields, as VkApi.parseUser reads them.
function profileFields(vk) {
  const f = { vkId: String(vk.id), firstName: vk.first_name || null, lastName: vk.last_name || null };
  if (vk.country) f.countryId = int(vk.country.id);
  if (vk.city) f.cityId = int(vk.city.id);
  if (vk.sex !== undefined) f.gender = int(vk.sex);
  for (const [k, src] of [['interests', 'interests'], ['favoriteMovies', 'movies'], ['favoriteMusic', 'music'], ['favoriteBooks', 'books'], ['activity', 'activity']]) {
    if (vk[src] !== undefined) f[k] = String(vk[src]);
  }
  if (vk.photo_200) f.mainPhotoUrl = vk.photo_200;
  if (vk.photo_max_orig) f.photosUrls = [vk.photo_max_orig];
  const school = Array.isArray(vk.schools) && vk.schools[0];
  const education = [vk.university_name, vk.faculty_name, school && school.name].filter(Boolean).join(', ');
  if (education) f.education = education;
  if (school && school.id) f.school = int(school.id);
  if (vk.university) f.university = int(vk.university);
  if (vk.occupation) { f.occupationType = String(vk.occupation.type || ''); f.occupationName = String(vk.occupation.name || ''); }
  if (vk.personal && !Array.isArray(vk.personal)) {
    const p = vk.personal;
    for (const [k, src] of [['political', 'political'], ['peopleMain', 'people_main'], ['lifeMain', 'life_main'], ['smoking', 'smoking'], ['alcohol', 'alcohol']]) {
      if (p[src] !== undefined) f[k] = int(p[src]);
    }
    if (p.religion !== undefined) f.religion = String(p.religion);
  }
  if (vk.relation !== undefined) f.relation = int(vk.relation);
  if (vk.bdate) {
    f.birthday = String(vk.bdate);
    const [d, m, y] = String(vk.bdate).split('.').map(Number);
    if (y) f.birthdayDate = new Date(Date.UTC(y, m - 1, d, 12));
  }
  return f;
}

async function findUserByVkId(vkId) {
  return new Parse.Query('AppUser').equalTo('vkId', String(vkId)).first(M);
}

async function saveProfile(vk, asAppUser) {
  const user = (await findUserByVkId(vk.id)) || new Parse.Object('AppUser', { likesCount: 0, ratedApp: false, disableAds: false, unlockedIncomeRequests: false, hidden: false });
  user.set(profileFields(vk));
  if (asAppUser) user.set('isAppUser', true);
  else if (user.get('isAppUser') === undefined) user.set('isAppUser', false);
  return user.save(null, M);
}

async function newSession(user) {
  const token = crypto.randomBytes(24).toString('hex');
  await new Parse.Object('AuthSession', { token, user, vkId: user.get('vkId') }).save(null, M);
  return token;
}

// The `auth-token` header names the signed-in user; none or an unknown one -> 401.
// A session whose AppUser is gone -> 404 (account deleted).
async function currentUser(request) {
  const token = request.headers && request.headers['auth-token'];
  if (!token) fail(401, 'auth-token header missing');
  const session = await new Parse.Query('AuthSession').equalTo('token', String(token)).first(M);
  if (!session) fail(401, 'auth-token is not valid');
  const ptr = session.get('user');
  const user = ptr && (await new Parse.Query('AppUser').get(ptr.id, M).catch(() => null));
  if (!user) fail(404, 'account deleted');
  return user;
}

async function rowBetween(sender, receiver) {
  return new Parse.Query('Request').equalTo('sender', sender).equalTo('receiver', receiver).first(M);
}

async function pairState(me, other) {
  if (!other) return { out: null, inc: null };
  const [out, inc] = await Promise.all([rowBetween(me, other), rowBetween(other, me)]);
  return { out, inc };
}

// Which of the viewer's lists the pair belongs to: 0 income (the other one asked first),
// 1 outgoing (the viewer asked first), 6 none.
function sourceOf({ out, inc }) {
  if (!out && !inc) return 6;
  if (out && inc) return inc.createdAt < out.createdAt ? 0 : 1;
  return inc ? 0 : 1;
}

// The installations a push to the user reaches.
const installationsOf = (user) => new Parse.Query(Parse.Installation).equalTo('user', user);

function sendPush(receiver, data) {
  Parse.Push.send({ where: installationsOf(receiver), data }, M).catch((e) => console.error('push failed', e.message));
}

Parse.Cloud.define('authorizeImplicit', async (request) => {
  const { vkAccessToken, userJson } = request.params;
  if (!vkAccessToken) fail(Parse.Error.VALIDATION_ERROR, 'vkAccessToken is required');
  const [vk] = await vkCall('users.get', { access_token: vkAccessToken, fields: VK_FIELDS });
  if (!vk) fail(401, 'VK returned no user for this token');
  if (userJson) {
    let sent;
    try { sent = typeof userJson === 'string' ? JSON.parse(userJson) : userJson; } catch (e) { fail(Parse.Error.INVALID_JSON, 'userJson is not JSON'); }
    if (sent && sent.id !== undefined && String(sent.id) !== String(vk.id)) fail(403, 'userJson does not belong to the VK token owner');
  }
  const user = await saveProfile(vk, true);
  return { authToken: await newSession(user), user };
});

Parse.Cloud.define('fetchUser', async (request) => {
  const user = await currentUser(request);
  const vk = request.params.vkUserJson;
  if (vk && typeof vk === 'object' && vk.id !== undefined) {
    if (String(Math.trunc(Number(vk.id))) !== user.get('vkId')) fail(403, 'vkUserJson is not the signed-in user');
    user.set(profileFields({ ...vk, id: user.get('vkId') }));
    await user.save(null, M);
  }
  return user;
});

Parse.Cloud.define('searchUsers', async (request) => {
  const me = await currentUser(request);
  const p = request.params;
  const q = new Parse.Query('AppUser').equalTo('isAppUser', true).notEqualTo('hidden', true).notEqualTo('objectId', me.id);
  if (int(p.countryId) > 0) q.equalTo('countryId', int(p.countryId));
  if (int(p.cityId) > 0) q.equalTo('cityId', int(p.cityId));
  if (int(p.gender) > 0) q.equalTo('gender', int(p.gender));
  if (int(p.school) > 0) q.equalTo('school', int(p.school));
  if (int(p.university) > 0) q.equalTo('university', int(p.university));
  const yearsAgo = (n) => { const d = new Date(); d.setUTCFullYear(d.getUTCFullYear() - n); return d; };
  if (int(p.ageFrom) > 0) q.lessThanOrEqualTo('birthdayDate', yearsAgo(int(p.ageFrom)));
  if (int(p.ageTo) > 0) q.greaterThan('birthdayDate', yearsAgo(int(p.ageTo) + 1));
  let query = q;
  const text = String(p.searchQuery || '').trim();
  if (text) {
    const re = text.replace(/[.*+?^${}()|[\]\\]/g, '\\$&');
    const byFirst = new Parse.Query('AppUser').matches('firstName', re, 'i');
    const byLast = new Parse.Query('AppUser').matches('lastName', re, 'i');
    query = Parse.Query.and(q, Parse.Query.or(byFirst, byLast));
  }
  if (p.searchType === 'popular') query.descending('likesCount').addDescending('updatedAt');
  else query.descending('createdAt');
  return query.skip(Math.max(0, int(p.offset))).limit(SEARCH_PAGE).find(M);
});

// requestType 0: income list (rows sent to me, other party = sender); 1: outgoing (other party = receiver).
Parse.Cloud.define('getRequestUserList', async (request) => {
  const me = await currentUser(request);
  const type = int(request.params.requestType);
  if (type !== 0 && type !== 1) fail(Parse.Error.VALIDATION_ERROR, 'requestType must be 0 or 1');
  const limit = Math.min(Math.max(int(request.params.limit, 50), 1), 100);
  return new Parse.Query('Request').equalTo(type === 0 ? 'receiver' : 'sender', me).include(['sender', 'receiver'])
    .descending('updatedAt').skip(Math.max(0, int(request.params.offset))).limit(limit).find(M);
});

// Codes for UserDetailsActivity's meet actions: 6 nothing yet, 0 I wrote (can still like),
// 7 they asked me first (like back or chat), 1 I liked already, 5 matched.
Parse.Cloud.define('isUserRequestSent', async (request) => {
  const me = await currentUser(request);
  const other = await findUserByVkId(request.params.secondUserVkId);
  const isAppUser = !!(other && other.get('isAppUser'));
  const { out, inc } = await pairState(me, other);
  let result = 6;
  if ((out && out.get('type') === 2) || (inc && inc.get('type') === 2)) result = 5;
  else if (out && out.get('type') === 1) result = 1;
  else if (out) result = 0;
  else if (inc) result = 7;
  return { result, isAppUser };
});

Parse.Cloud.define('getUserRequestSource', async (request) => {
  const me = await currentUser(request);
  return sourceOf(await pairState(me, await findUserByVkId(request.params.secondUserVkId)));
});

// Result codes (UserDetailsActivity.onEvent): 0 message recorded; 1 like sent; 2 like was
// already sent; 3 like sent to someone not using the app (the app tells them through VK);
// 4 match (they liked first); 5 already matched. requestSourceType: the list the pair is in.
Parse.Cloud.define('requestUser', async (request) => {
  const me = await currentUser(request);
  const type = int(request.params.requestType, -1);
  if (type !== 0 && type !== 1) fail(Parse.Error.VALIDATION_ERROR, 'requestType must be 0 or 1');
  const vkId = String(request.params.receiverVkId || '');
  if (!/^\d+$/.test(vkId)) fail(Parse.Error.VALIDATION_ERROR, 'receiverVkId is required');
  if (vkId === me.get('vkId')) fail(Parse.Error.VALIDATION_ERROR, 'cannot send a request to yourself');
  let receiver = await findUserByVkId(vkId);
  if (!receiver) receiver = await new Parse.Object('AppUser', { vkId, isAppUser: false, likesCount: 0 }).save(null, M);
  const state = await pairState(me, receiver);
  let { out } = state;
  const { inc } = state;
  const mine = me.get('vkId');
  let result;
  if (type === 0) {
    if (!out) out = await new Parse.Object('Request', { sender: me, receiver, type: 0 }).save(null, M);
    else await out.save({ lastMessageAt: new Date() }, M);
    result = 0;
    if (receiver.get('isAppUser')) sendPush(receiver, { type: 'text', senderVkId: mine, requestSourceType: sourceOf({ out: inc, inc: out }) });
  } else if ((out && out.get('type') === 2) || (inc && inc.get('type') === 2)) {
    result = 5;
  } else if (out && out.get('type') === 1) {
    result = 2;
  } else {
    const match = !!(inc && inc.get('type') === 1);
    if (out) await out.save({ type: match ? 2 : 1 }, M);
    else out = await new Parse.Object('Request', { sender: me, receiver, type: match ? 2 : 1 }).save(null, M);
    receiver.increment('likesCount');
    await receiver.save(null, M);
    if (match) {
      await inc.save({ type: 2 }, M);
      result = 4;
      sendPush(receiver, { type: 'match', senderVkId: mine, requestSourceType: 1 });
    } else if (!receiver.get('isAppUser') || !(await installationsOf(receiver).first(M))) {
      result = 3; // no push reaches them: the app sends the like by VK
    } else {
      result = 1;
      sendPush(receiver, { type: 'like', senderVkId: mine, requestSourceType: sourceOf({ out: inc, inc: out }) });
    }
  }
  return { result, requestSourceType: result === 4 ? 0 : sourceOf({ out, inc }) };
});

async function setFlag(request, field, value) {
  const user = await currentUser(request);
  user.set(field, value);
  return user.save(null, M);
}

Parse.Cloud.define('setUserHidden', async (request) => {
  const hidden = request.params.isUserHidden;
  if (typeof hidden !== 'boolean') fail(Parse.Error.VALIDATION_ERROR, 'isUserHidden must be a boolean');
  return setFlag(request, 'hidden', hidden);
});

Parse.Cloud.define('changeUserRelation', async (request) => {
  const relation = int(request.params.relation, -1);
  if (relation < 0 || relation > 8) fail(Parse.Error.VALIDATION_ERROR, 'relation must be 0..8');
  return setFlag(request, 'relation', relation);
});

// The app sends no purchase receipt with these two, so the backend trusts the signed-in caller.
Parse.Cloud.define('disableAds', (request) => setFlag(request, 'disableAds', true));
Parse.Cloud.define('unlockIncomeRequests', (request) => setFlag(request, 'unlockedIncomeRequests', true));
Parse.Cloud.define('userRatedApp', (request) => setFlag(request, 'ratedApp', true));

// Start-up seeding (master key only): app users from the VK seed and requests between them.
Parse.Cloud.define('seedFromVk', async (request) => {
  if (!request.master) fail(Parse.Error.OPERATION_FORBIDDEN, 'master key required');
  const { users = [], requests = [] } = request.params;
  const byVkId = {};
  for (const u of users) {
    const [vk] = await vkCall('users.get', { access_token: u.token, fields: VK_FIELDS });
    const user = await saveProfile(vk, true);
    if (u.hidden) await user.save({ hidden: true }, M);
    byVkId[u.id] = user;
  }
  for (const r of requests) {
    const sender = byVkId[r.from], receiver = byVkId[r.to];
    if (!sender || !receiver) continue;
    await new Parse.Object('Request', { sender, receiver, type: r.type }).save(null, M);
    if (r.type >= 1) { receiver.increment('likesCount'); await receiver.save(null, M); }
  }
  return { users: Object.keys(byVkId).length, requests: requests.length };
});
