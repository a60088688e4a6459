// Stand-in for the mail service (not rebuilt): Parse Server hands verification and password
// reset mails to sendMail, which writes each one as a JSON file {to, subject, text} into
// MAIL_DIR (default data/mail/) for tests to read. The link is the last line of text.
const fs = require('fs');
const path = require('path');

const dir = process.env.MAIL_DIR || path.join(__dirname, 'data', 'mail');

module.exports = {
  sendMail({ to, subject, text }) {
    fs.mkdirSync(dir, { recursive: true });
    const name = `${Date.now()}-${process.hrtime.bigint()}.json`;
    fs.writeFileSync(path.join(dir, name), JSON.stringify({ to, subject, text }, null, 2));
    return Promise.resolve();
  },
};
