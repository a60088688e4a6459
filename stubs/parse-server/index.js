// Local stand-in for the app's hosted Parse server (parseapi.back4app.com): Parse Server on
// http://localhost:1337/parse with the app's own appId/clientKey, PostgreSQL from start.sh,
// mails written to files by mail.js, uploaded files stored under data/files/.
const fs = require('fs');
const path = require('path');

// Parse Server's logs (data/logs/) and the files adapter (data/files/) go relative to cwd.
const dataDir = path.join(__dirname, 'data');
if (process.env.MAIL_DIR) process.env.MAIL_DIR = path.resolve(process.env.MAIL_DIR);
fs.mkdirSync(dataDir, { recursive: true });
process.chdir(dataDir);

const express = require('express');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');

const port = 1337;
const serverURL = `http://localhost:${port}/parse`;

const server = new ParseServer({
  appId: 'YOUR_PARSE_APPLICATION_ID',
  clientKey: 'YOUR_PARSE_CLIENT_KEY',
  masterKey: 'localMasterKey',
  databaseURI: `postgres://postgres@127.0.0.1:${process.env.PG_PORT || 5433}/parse`,
  serverURL,
  publicServerURL: serverURL,
  appName: 'FIFA Score Recorder',
  verifyUserEmails: true,
  emailAdapter: require('./mail'),
  filesAdapter: new FSFilesAdapter(),
  allowClientClassCreation: true,
  enforcePrivateUsers: false,
  protectedFields: { _User: { '*': [] } },
  protectedFieldsOwnerExempt: false,
});

(async () => {
  await server.start();
  const app = express();
  app.use('/parse', server.app);
  app.listen(port, '127.0.0.1', (err) => {
    if (err) throw err;
    console.log(`Parse stand-in listening on ${serverURL}`);
  });
})().catch((e) => {
  console.error(e);
  process.exit(1);
});
