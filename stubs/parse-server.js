// Stands in for the app's hosted backend: a real Parse Server (npm parse-server) on PostgreSQL,
// mounted at /parse, with the cloud code in cloud/main.js, the config params the app reads
// (from vk-seed.json "parseConfig"), master-key-only classes, and a push adapter that records
// pushes to a file instead of delivering them through FCM (no network here).
// Env: PARSE_PORT, PARSE_HOST, DATABASE_URI, VK_API_URL, PUSH_LOG, VK_SEED.
'use strict';
const fs = require('fs');
const path = require('path');
const express = require('express');
const { ParseServer } = require('parse-server');

const HOST = process.env.PARSE_HOST || '127.0.0.1';
const PORT = Number(process.env.PARSE_PORT || 1337);
const APP_ID = 'dating-local-app';
const CLIENT_KEY = 'dating-local-client-key';
const MASTER_KEY = 'dating-local-master-key';
const SERVER_URL = `http://${HOST}:${PORT}/parse`;
const PUSH_LOG = process.env.PUSH_LOG || path.join(__dirname, 'run', 'pushes.jsonl');
const seed = JSON.parse(fs.readFileSync(process.env.VK_SEED || path.join(__dirname, 'vk-seed.json'), 'utf8'));

// Records each push (one JSON line) and reports it as transmitted.
const pushAdapter = {
  getValidPushTypes: () => ['android', 'ios'],
  send(body, installations) {
    const line = { at: new Date().toISOString(), data: body.data, installations: installations.map((i) => i.installationId) };
    fs.appendFileSync(PUSH_LOG, `${JSON.stringify(line)}\n`);
    return Promise.resolve(installations.map((i) => ({ device: { deviceToken: i.deviceToken, deviceType: i.deviceType }, transmitted: true })));
  },
};

async function master(method, route, body) {
  const res = await fetch(`${SERVER_URL}${route}`, {
    method,
    headers: { 'X-Parse-Application-Id': APP_ID, 'X-Parse-Master-Key': MASTER_KEY, 'Content-Type': 'application/json' },
    body: body && JSON.stringify(body),
  });
  const json = await res.json();
  if (!res.ok) throw new Error(`${method} ${route}: ${JSON.stringify(json)}`);
  return json;
}

const closed = { find: {}, get: {}, count: {}, create: {}, update: {}, delete: {}, addField: {}, protectedFields: {} };
const T = (type, targetClass) => (targetClass ? { type, targetClass } : { type });
const schemas = {
  AppUser: {
    vkId: T('String'), isAppUser: T('Boolean'), firstName: T('String'), lastName: T('String'), countryId: T('Number'), cityId: T('Number'),
    gender: T('Number'), activity: T('String'), alcohol: T('Number'), smoking: T('Number'), birthday: T('String'), birthdayDate: T('Date'),
    education: T('String'), school: T('Number'), university: T('Number'), favoriteBooks: T('String'), favoriteMovies: T('String'),
    favoriteMusic: T('String'), interests: T('String'), lifeMain: T('Number'), occupationType: T('String'), occupationName: T('String'),
    peopleMain: T('Number'), mainPhotoUrl: T('String'), photosUrls: T('Array'), political: T('Number'), relation: T('Number'),
    religion: T('String'), ratedApp: T('Boolean'), disableAds: T('Boolean'), unlockedIncomeRequests: T('Boolean'), hidden: T('Boolean'),
    likesCount: T('Number'),
  },
  AuthSession: { token: T('String'), user: T('Pointer', 'AppUser'), vkId: T('String') },
  Request: { sender: T('Pointer', 'AppUser'), receiver: T('Pointer', 'AppUser'), type: T('Number'), lastMessageAt: T('Date') },
};

async function setup() {
  for (const [className, fields] of Object.entries(schemas)) {
    await master('POST', `/schemas/${className}`, { className, fields, classLevelPermissions: closed });
  }
  await master('POST', '/schemas/_Installation', { className: '_Installation', fields: { user: T('Pointer', 'AppUser') } });
  await master('PUT', '/config', { params: seed.parseConfig || {} });
  const users = seed.users.filter((u) => u.app).map((u) => ({ id: u.id, token: u.token, hidden: !!u.hidden }));
  const result = await master('POST', '/functions/seedFromVk', { users, requests: seed.requests || [] });
  console.log('seeded', JSON.stringify(result.result));
}

async function main() {
  fs.mkdirSync(path.dirname(PUSH_LOG), { recursive: true });
  const server = new ParseServer({
    databaseURI: process.env.DATABASE_URI || 'postgres://postgres@127.0.0.1:5432/postgres',
    cloud: path.join(__dirname, 'cloud', 'main.js'),
    appId: APP_ID,
    clientKey: CLIENT_KEY,
    masterKey: MASTER_KEY,
    masterKeyIps: ['127.0.0.1', '::1'],
    serverURL: SERVER_URL,
    push: { adapter: pushAdapter },
    allowClientClassCreation: false,
    logLevel: process.env.PARSE_LOG_LEVEL || 'error',
  });
  await server.start();
  const app = express();
  app.use('/parse', server.app);
  await new Promise((resolve) => app.listen(PORT, HOST, resolve));
  await setup();
  console.log(`Parse Server on ${SERVER_URL} (appId ${APP_ID}, clientKey ${CLIENT_KEY})`);
  fs.writeFileSync(path.join(path.dirname(PUSH_LOG), 'parse.ready'), 'ok\n');
}

main().catch((e) => { console.error(e); process.exit(1); });
