// Seeds the local parse-server: uploads seed/images and seed/json as files, one AppXML row per ref code.
const fs = require('fs');
const path = require('path');
const cfg = require('./config.json');
const api = cfg.serverURL;
const headers = { 'X-Parse-Application-Id': cfg.appId, 'X-Parse-Master-Key': cfg.masterKey };

async function call(method, url, body, type = 'application/json') {
  const res = await fetch(api + url, { method, headers: { ...headers, 'Content-Type': type }, body });
  if (!res.ok) throw new Error(`${method} ${url}: ${res.status} ${await res.text()}`);
  return res.json();
}

async function upload(dir, name, type) {
  return (await call('POST', '/files/' + name, fs.readFileSync(path.join(__dirname, 'seed', dir, name)), type)).name;
}

(async () => {
  for (const name of fs.readdirSync(path.join(__dirname, 'seed/images'))) await upload('images', name, 'image/png');
  const old = await call('GET', '/classes/AppXML?limit=1000&keys=objectId');
  for (const row of old.results) await call('DELETE', '/classes/AppXML/' + row.objectId);
  const docs = fs.readdirSync(path.join(__dirname, 'seed/json'));
  for (const doc of docs) {
    const file = await upload('json', doc, 'application/json');
    const refCode = Number(path.basename(doc, '.json'));
    await call('POST', '/classes/AppXML', JSON.stringify({
      refCode, jsonChangeTag: '1', jsonFile: { __type: 'File', name: file },
    }));
  }
  console.log(`seeded ${docs.length} AppXML rows: ${docs.map((d) => path.basename(d, '.json')).join(' ')}`);
})().catch((e) => { console.error(e.message); process.exit(1); });
