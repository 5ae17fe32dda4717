// Stand-in for the app's backend server (the real one is not part of this repository).
// Same paths, form fields and response codes as the client reads; data is held
// in memory only and lost on restart. Google ID tokens are decoded, not verified (no sign-in service here).
// Codes go out by e-mail or SMS, never in a reply; with no mail or SMS service here, each is written to the
// file OUTBOX_DIR/<URI-encoded address> (default stubs/server/outbox) instead.
// Start: `npm start` (PORT from env, default 3000; listens on 127.0.0.1 only).
'use strict';

const crypto = require('crypto');
const fs = require('fs');
const http = require('http');
const path = require('path');
const express = require('express');
const multer = require('multer');
const { Server } = require('socket.io');

const PORT = parseInt(process.env.PORT || '3000', 10);
const UPLOAD_DIR = process.env.UPLOAD_DIR || path.join(__dirname, 'uploads');
const OUTBOX_DIR = process.env.OUTBOX_DIR || path.join(__dirname, 'outbox');
const CODE_TTL_MS = 30 * 60 * 1000;
const MAX_ACCOUNTS = 5;
fs.mkdirSync(UPLOAD_DIR, { recursive: true });
fs.mkdirSync(OUTBOX_DIR, { recursive: true });

// ---------- in-memory data ----------
const users = new Map();      // user _id -> user
const accounts = new Map();   // BooID -> account
const notifs = new Map();     // notification _id -> notification
const registerCodes = new Map(); // email -> {code, at, tries}
const resetCodes = new Map();    // email -> {code, at, tries}
const gsmCodes = new Map();      // "+NN<number>" -> {code, at, tries}

const ID_CHARS = 'ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789';
const hexId = () => crypto.randomBytes(12).toString('hex');
const code6 = () => String(crypto.randomInt(0, 1000000)).padStart(6, '0');
const now = () => new Date().toISOString();
const str = (v) => (typeof v === 'string' ? v : '');
const normEmail = (e) => str(e).trim().toLowerCase();
const validEmail = (e) => /^[^\s@]+@[^\s@]+\.[^\s@]+$/.test(e);
const countryCode = (c) => (/^\+\d{1,4}$/.test(str(c).trim()) ? str(c).trim() : undefined);
const fresh = (entry) => entry && Date.now() - entry.at < CODE_TTL_MS;

// Sends a new code to an address (e-mail or "+NN<number>"), see the outbox note above.
function sendCode(codes, to) {
  const code = code6();
  codes.set(to, { code, at: Date.now(), tries: 0 });
  fs.writeFileSync(path.join(OUTBOX_DIR, encodeURIComponent(to)), code);
}

// Whether code is the one sent to the address in the last 30 minutes; it is used up when right, and after 3 wrong tries.
function checkCode(codes, to, code) {
  const entry = codes.get(to);
  if (!fresh(entry)) return false;
  if (entry.code === str(code)) {
    codes.delete(to);
    return true;
  }
  if (++entry.tries >= 3) codes.delete(to);
  return false;
}

function booId() {
  let id;
  do {
    id = '';
    for (let i = 0; i < 10; i++) id += ID_CHARS[crypto.randomInt(ID_CHARS.length)];
  } while (accounts.has(id));
  return id;
}

function userByEmail(email) {
  for (const u of users.values()) if (u.email === email) return u;
  return null;
}

function newUser(fields) {
  const user = Object.assign({
    _id: hexId(), name: '', email: '', password: null, token: null, gsm: undefined,
    gsmCountryCode: undefined, gender: undefined, dateOfBirth: undefined, socialMedia: [],
    gsmVerified: false, booMoney: 0, booGift: 0, accounts: [], frozen: false,
  }, fields);
  users.set(user._id, user);
  newAccount(user);
  return user;
}

function newAccount(user) {
  const acc = {
    _id: booId(), owner: user._id, profileImage: '', imageFile: null,
    company: { companyName: '' }, bank: {}, contacts: [], followerCount: 0, updateVersion: 1,
  };
  accounts.set(acc._id, acc);
  user.accounts.push(acc._id);
  return acc;
}

function deleteAccount(accId) {
  const acc = accounts.get(accId);
  if (!acc) return;
  for (const cid of acc.contacts) {
    const c = accounts.get(cid);
    if (c) c.followerCount = Math.max(0, c.followerCount - 1);
  }
  for (const other of accounts.values()) {
    const i = other.contacts.indexOf(accId);
    if (i >= 0) other.contacts.splice(i, 1);
  }
  for (const n of [...notifs.values()]) if (n.accId === accId || n.from === accId) notifs.delete(n._id);
  if (acc.imageFile) fs.rm(path.join(UPLOAD_DIR, acc.imageFile), { force: true }, () => {});
  const owner = users.get(acc.owner);
  if (owner) owner.accounts = owner.accounts.filter((id) => id !== accId);
  accounts.delete(accId);
}

// ---------- JSON views ----------
function contactJson(acc) {
  const owner = users.get(acc.owner);
  return {
    _id: acc._id, name: owner ? owner.name : '', profileImage: acc.profileImage,
    company: acc.company, bank: acc.bank, updateVersion: acc.updateVersion,
  };
}

function userJson(user) {
  return {
    _id: user._id, name: user.name, email: user.email, gsm: user.gsm, gsmCountryCode: user.gsmCountryCode,
    gender: user.gender, dateOfBirth: user.dateOfBirth, socialMedia: user.socialMedia,
    gsmVerified: user.gsmVerified, booMoney: user.booMoney, booGift: user.booGift,
    accounts: user.accounts.map((id) => accounts.get(id)).map((acc) => ({
      _id: acc._id, profileImage: acc.profileImage, company: acc.company, bank: acc.bank,
      contacts: acc.contacts.filter((c) => accounts.has(c)).map((c) => contactJson(accounts.get(c))),
      followerCount: acc.followerCount,
    })),
  };
}

function notifJson(n) {
  return {
    _id: n._id, type: n.type, contact: contactJson(accounts.get(n.from)),
    contactNotifId: n.contactNotifId, created_on: n.created_on, notifyDate: n.notifyDate,
  };
}

function addNotif(accId, type, from, contactNotifId) {
  const n = { _id: hexId(), accId, type, from, contactNotifId: contactNotifId || undefined, created_on: now(), notifyDate: now() };
  notifs.set(n._id, n);
  return n;
}

function setNotifType(n, type) {
  n.type = type;
  n.notifyDate = now();
}

const isFrozen = (acc) => !users.get(acc.owner) || users.get(acc.owner).frozen;

// ---------- app ----------
const app = express();
const server = http.createServer(app);
const io = new Server(server);
app.use(express.urlencoded({ extended: false }));
app.use((req, res, next) => { req.body = req.body || {}; next(); });
app.use('/uploads', express.static(UPLOAD_DIR));

function reply(req, res, responseCode, extra) {
  console.log(`${req.method} ${req.path} -> ${responseCode}`);
  res.status(200).json(Object.assign({ responseCode }, extra));
}

// ----- users -----
// The reply's response is the user's token: the app stores it, not the password, and logs in with it again.
function loginReply(req, res, user) {
  user.frozen = false; // logging in again reactivates a frozen (deactivated) user
  if (!user.token) user.token = crypto.randomBytes(16).toString('hex');
  reply(req, res, 'true', { response: user.token, allData: userJson(user) });
}

app.post('/boocard/boouser-login', (req, res) => {
  const email = normEmail(req.body.email), password = str(req.body.password);
  if (!email || !password) return reply(req, res, 'err');
  const user = userByEmail(email);
  if (!user) return reply(req, res, 'falseEmail');
  if (password !== user.password && password !== user.token) return reply(req, res, 'falsePassword');
  loginReply(req, res, user);
});

app.post('/boocard/boouser-googleSign', (req, res) => {
  let payload;
  try {
    payload = JSON.parse(Buffer.from(str(req.body.token).split('.')[1], 'base64url').toString('utf8'));
  } catch (e) {
    return reply(req, res, 'err');
  }
  const email = normEmail(payload && payload.email);
  if (!validEmail(email)) return reply(req, res, 'err');
  const user = userByEmail(email) || newUser({ email, name: str(payload.name) || email.split('@')[0] });
  loginReply(req, res, user);
});

app.post('/boocard/boouser-email', (req, res) => {
  const email = normEmail(req.body.email);
  if (!validEmail(email)) return reply(req, res, 'falseEmail');
  if (userByEmail(email)) return reply(req, res, 'falseUser');
  sendCode(registerCodes, email);
  reply(req, res, 'true');
});

app.post('/boocard/boouser-create', (req, res) => {
  const b = req.body, email = normEmail(b.email);
  if (!validEmail(email) || !str(b.password) || userByEmail(email)) return reply(req, res, 'error');
  // Only with the code sent to that e-mail (boouser-email).
  if (!checkCode(registerCodes, email, b.code)) return reply(req, res, 'falseCode');
  newUser({
    email, password: b.password, name: str(b.name).trim(), gsm: str(b.gsm).replace(/\s/g, '') || undefined,
    gsmCountryCode: countryCode(b.gsmCountryCode), gender: b.gender, marketing: b.isMarketingEmailAccepted === 'true',
  });
  reply(req, res, 'true');
});

app.post('/boocard/gsm-verifyCode', (req, res) => {
  const number = str(req.body.gsm).replace(/\s/g, '');
  if (!/^\+\d{5,}$/.test(number)) return reply(req, res, 'false');
  sendCode(gsmCodes, number);
  reply(req, res, 'true');
});

app.put('/boocard/gsm-verify', (req, res) => {
  const user = users.get(str(req.body._id));
  const gsm = str(req.body.gsm).replace(/\s/g, ''), cc = countryCode(req.body.gsmCC);
  if (!user || !gsm || !cc) return reply(req, res, 'false');
  // Only with the code sent to that number (gsm-verifyCode).
  if (!checkCode(gsmCodes, cc + gsm, req.body.code)) return reply(req, res, 'falseCode');
  Object.assign(user, { gsm, gsmCountryCode: cc, gsmVerified: true });
  reply(req, res, 'true');
});

app.post('/boocard/boouser-delete', (req, res) => {
  const user = users.get(str(req.body._id)), password = str(req.body.password);
  if (!user) return reply(req, res, 'false');
  if (!password || (password !== user.password && password !== user.token)) return reply(req, res, 'falsePassword');
  [...user.accounts].forEach(deleteAccount);
  users.delete(user._id);
  reply(req, res, 'true');
});

app.put('/boocard/boouser-freeze', (req, res) => {
  const user = users.get(str(req.body._id));
  if (!user) return reply(req, res, 'false');
  user.frozen = true;
  reply(req, res, 'true');
});

app.post('/boocard-password/boopasswordcode-post', (req, res) => {
  const email = normEmail(req.body.email);
  if (!validEmail(email)) return reply(req, res, 'errorMail');
  if (!userByEmail(email)) return reply(req, res, 'falseEmail');
  sendCode(resetCodes, email);
  reply(req, res, 'true');
});

app.put('/boocard-password/boopassword-put', (req, res) => {
  const email = normEmail(req.body.email), password = str(req.body.password), user = userByEmail(email);
  if (!user || !password) return reply(req, res, 'false');
  // Only with the reset code sent to that e-mail (boopasswordcode-post); the new password ends the stored logins.
  if (!checkCode(resetCodes, email, req.body.code)) return reply(req, res, 'falseCode');
  user.password = password;
  user.token = null;
  reply(req, res, 'true');
});

// ----- accounts -----
const COMPANY_FIELDS = ['companyName', 'companyCommercialTitle', 'companyGsm', 'companyEmail', 'companyTaxOffice',
  'companyTaxNumber', 'companyPostcode', 'companyWebSite'];
const BANK_FIELDS = [1, 2, 3].flatMap((i) => [`name${i}`, `branch${i}`, `accountNumber${i}`, `iban${i}`]);

function parseSocialMedia(text) {
  let list;
  try {
    list = JSON.parse(text);
  } catch (e) { // the client writes userName unescaped; read such items one by one
    list = [...str(text).matchAll(/\{"_id":"(\d+)", "userName":"(.*?)"\}(?=\s*[,\]])/g)].map((m) => ({ _id: m[1], userName: m[2] }));
  }
  if (!Array.isArray(list)) return [];
  return list.map((s) => ({ _id: parseInt(s && s._id, 10), userName: str(s && s.userName) }))
    .filter((s) => s._id >= 0 && s._id <= 10 && s.userName);
}

app.post('/boocard/account-post', (req, res) => {
  const b = req.body, user = users.get(str(b._id));
  if (!user) return reply(req, res, 'false');
  const control = str(b.control);
  if (control === 'create') {
    if (user.accounts.length >= MAX_ACCOUNTS) return reply(req, res, 'false');
    return reply(req, res, 'true', { response: newAccount(user)._id });
  }
  if (control === 'p') {
    const gsm = str(b.gsm).replace(/\s/g, ''), cc = countryCode(b.gsmCountryCode);
    if (gsm !== (user.gsm || '') || cc !== user.gsmCountryCode) user.gsmVerified = false;
    Object.assign(user, {
      name: str(b.name).trim(), gsm: gsm || undefined, gsmCountryCode: cc, gender: b.gender,
      dateOfBirth: b.dateOfBirth, socialMedia: parseSocialMedia(b.socialMedia),
    });
    user.accounts.forEach((id) => accounts.get(id).updateVersion++);
    return reply(req, res, 'true');
  }
  if (control !== 'c' && control !== 'b') return reply(req, res, 'false');
  let acc, created = false;
  if (!b.accId || b.accId === 'create') {
    if (user.accounts.length >= MAX_ACCOUNTS) return reply(req, res, 'false');
    acc = newAccount(user);
    created = true;
  } else {
    acc = accounts.get(str(b.accId));
    if (!acc || acc.owner !== user._id) return reply(req, res, 'false');
  }
  if (control === 'c') {
    const company = {};
    COMPANY_FIELDS.forEach((f) => { company[f] = str(b[f]); });
    company.companyGsmCountryCode = countryCode(b.companyGsmCountryCode);
    company.address = str(b.companyAddress);
    acc.company = company;
  } else {
    const bank = {};
    BANK_FIELDS.forEach((f) => { bank[f] = str(b[f]); });
    acc.bank = bank;
  }
  acc.updateVersion++;
  reply(req, res, 'true', created ? { response: acc._id, allData: userJson(user) } : { response: acc._id });
});

app.post('/boocard/booacc-delete', (req, res) => {
  const acc = accounts.get(str(req.body.accId));
  const owner = acc && users.get(acc.owner);
  if (!acc || !owner || owner.accounts.length <= 1) return reply(req, res, 'false'); // a user keeps >= 1 account
  deleteAccount(acc._id);
  reply(req, res, 'true');
});

// ----- image -----
const upload = multer({ storage: multer.memoryStorage(), limits: { fileSize: 20 * 1024 * 1024, files: 1 } });
app.post('/booimage/booimage-post', upload.any(), (req, res) => {
  const file = (req.files || [])[0];
  const m = file && /^([A-Z0-9]{10})\.jpeg$/.exec(path.basename(file.originalname || ''));
  const acc = m && accounts.get(m[1]);
  if (!acc || !file.buffer.length) return reply(req, res, 'false');
  const name = `${acc._id}-${crypto.randomBytes(4).toString('hex')}.jpeg`;
  fs.writeFileSync(path.join(UPLOAD_DIR, name), file.buffer);
  if (acc.imageFile) fs.rm(path.join(UPLOAD_DIR, acc.imageFile), { force: true }, () => {});
  acc.imageFile = name;
  acc.profileImage = `${req.protocol}://${req.get('host')}/uploads/${name}`;
  acc.updateVersion++;
  reply(req, res, 'true', { response: acc.profileImage });
});

// ----- contacts -----
app.post('/boocontact/contactname-get', (req, res) => {
  const acc = accounts.get(str(req.body.cid).trim().toUpperCase());
  if (!acc || isFrozen(acc)) return reply(req, res, 'false');
  const c = contactJson(acc);
  reply(req, res, 'true', { contact: { _id: c._id, name: c.name, company: c.company } });
});

app.post('/boocontact/contact-get', (req, res) => {
  const acc = accounts.get(str(req.body.cid).trim().toUpperCase());
  if (!acc) return reply(req, res, 'false');
  if (isFrozen(acc)) return reply(req, res, 'freezeUser');
  reply(req, res, 'true', { contact: contactJson(acc) });
});

app.post('/boocontact/contact-post', (req, res) => {
  const b = req.body;
  const adder = accounts.get(str(b._id)), added = accounts.get(str(b.cid).trim().toUpperCase());
  if (!adder) return reply(req, res, 'error');
  if (!added || isFrozen(added)) return reply(req, res, 'false');
  if (added === adder) return reply(req, res, 'error');
  const contact = contactJson(added);

  if (b.controlNotif === 'trueControl') {
    // Accept: `added` approves the wantsToFollow notification (myNotifId) that `adder` caused by send-request.
    const mine = notifs.get(str(b.myNotifId));
    if (!mine || mine.accId !== added._id || mine.from !== adder._id) return reply(req, res, 'false');
    const theirs = notifs.get(str(b.contactNotifId));
    if (theirs && theirs.accId === adder._id && theirs.from === added._id) setNotifType(theirs, 'requestApprovedContact');
    if (adder.contacts.includes(added._id)) return reply(req, res, 'neutral', { contact });
    adder.contacts.push(added._id);
    added.followerCount++;
    setNotifType(mine, 'requestApprovedMe');
    return reply(req, res, 'true', { contact });
  }

  if (adder.contacts.includes(added._id)) return reply(req, res, 'neutral', { contact });
  adder.contacts.push(added._id);
  added.followerCount++;
  // The added account is told: unkFollower when it does not have the adder yet (it may follow back),
  // contactFollower when it already has (the adder followed back). Older such rows from the adder go.
  for (const n of [...notifs.values()]) {
    if (n.accId === added._id && n.from === adder._id && (n.type === 'unkFollower' || n.type === 'contactFollower')) notifs.delete(n._id);
  }
  addNotif(added._id, added.contacts.includes(adder._id) ? 'contactFollower' : 'unkFollower', adder._id);
  const adderUser = users.get(adder.owner);
  io.emit(added.owner, { name: adderUser ? adderUser.name : '' });
  reply(req, res, 'true', { contact });
});

app.post('/boocontact/contact-delete', (req, res) => {
  const acc = accounts.get(str(req.body._id)), cid = str(req.body.cid).trim().toUpperCase();
  const i = acc ? acc.contacts.indexOf(cid) : -1;
  if (i < 0) return reply(req, res, 'false');
  acc.contacts.splice(i, 1);
  const c = accounts.get(cid);
  if (c) c.followerCount = Math.max(0, c.followerCount - 1);
  reply(req, res, 'true');
});

// ----- notifications -----
app.post('/boonotification/notification-get', (req, res) => {
  const accId = str(req.body.accId);
  if (!accounts.has(accId)) return reply(req, res, 'false');
  const list = [...notifs.values()].filter((n) => n.accId === accId && accounts.has(n.from)).reverse();
  reply(req, res, 'true', { notifications: list.map(notifJson) });
});

app.post('/boonotification/send-request', (req, res) => {
  // `accId` (me) asks to follow `cid`, who added me: my row notifId becomes requestSent, cid gets wantsToFollow.
  const me = accounts.get(str(req.body.accId)), other = accounts.get(str(req.body.cid));
  const mine = notifs.get(str(req.body.notifId));
  if (!me || !other || isFrozen(other) || !mine || mine.accId !== me._id || mine.from !== other._id) {
    return reply(req, res, 'false');
  }
  for (const n of [...notifs.values()]) {
    if (n.accId === other._id && n.from === me._id && n.type === 'wantsToFollow') notifs.delete(n._id);
  }
  const theirs = addNotif(other._id, 'wantsToFollow', me._id, mine._id);
  setNotifType(mine, 'requestSent');
  mine.contactNotifId = theirs._id;
  reply(req, res, 'true');
});

app.post('/boonotification/notif-delete', (req, res) => {
  reply(req, res, notifs.delete(str(req.body.accId)) ? 'true' : 'false'); // accId carries the notification _id
});

app.post('/boonotification/notifAll-delete', (req, res) => {
  const accId = str(req.body.accId);
  if (!accounts.has(accId)) return reply(req, res, 'false');
  for (const n of [...notifs.values()]) if (n.accId === accId) notifs.delete(n._id);
  reply(req, res, 'true');
});

// Any error (bad multipart, too large a file, ...) still answers 200 with a body.
app.use((err, req, res, next) => { // eslint-disable-line no-unused-vars
  console.error(err.message);
  reply(req, res, 'err');
});

io.on('connection', (socket) => console.log(`socket connected ${socket.id}`));

server.listen(PORT, '127.0.0.1', () => console.log(`stand-in server on http://localhost:${PORT}/`));
const stop = () => { io.close(() => process.exit(0)); server.closeAllConnections(); setTimeout(() => process.exit(0), 2000).unref(); };
process.on('SIGTERM', stop);
process.on('SIGINT', stop);
