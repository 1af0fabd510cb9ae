#!/usr/bin/env python3
"""Stand-in for the Fentatra Console, for local runs and tests; not the real service.

It lets the client's own code run end to end on this machine: it signs in any user and secret in
the client's format, serves placeholder component archives (images built with them never boot),
keeps a vault of pushed images and plays the test and prod cloud environments from the requests
it gets. All state is in memory and lost when the process ends.

Start:  python3 stubs/console/console.py [--port P] [--owner O] [--name N]
                                         [--update-version V --update-url U]
It listens on 127.0.0.1 (port 0 = any free port), prints its port on the first line of stdout and
serves until killed. Point the client at it with its own settings proxy=http://127.0.0.1:P and
insecure=true: the client then sends `CONNECT <console host>:443`, which is answered with
`200 Connection established`, and the tunnel gets TLS with a self-signed certificate made at start.

Tunnelled requests: POST /client/v1/<api> with a JSON object; every reply is 200 application/json,
{"success":true,...} or {"success":false,"error":"..."}. Plain requests (origin or absolute form):
GET /components/<id>-<version>.<format>, PUT /parts/<upload id>/<n> (answers ETag: "<md5 hex>"),
GET /blobs/<image id>, GET /errors (the error reports stored, a JSON list with sorted keys).

APIs (mutating ones answer {"task-id"}; tasks complete at once):
  session {user,secret,macHash}       -> sessionId, owner, name, privateKey (hex PKCS#8 DER), components
                                         {id:[versions]}, apps, update ({version,urlCommandLine} or null), messages
  inventory/download {id,version,extension} -> url
  create {owner,name,type,tlstype,dbtype,logstype} / destroy {owner,name} -> task
  vault/ls {} -> apps   (apps = {name: {apptype,dbtype,logstype,tlstype,images:[{version,fingerprint}]}})
  vault/push {id,owner,name,version,signature,size,fusedUtc,manifest,parts} -> key (hex AES-128), purged []
  vault/pushParts {id,owner,name,version,size,parts:[{size,md5}]} -> partUrls
  vault/verify {id,partETags} -> apps       vault/pull {owner,name,version} -> id, url, key, publicKey
  vault/rm {owner,name[,version]} -> task
  logs {task-id,rank} -> completedSuccess, messages [{rank,severity,message}] with rank > the one sent, [result]
  logs {env,owner,name} | {env,instance} -> messages (boot lines of the running instances)
  run {owner,name,version,env,ports,...,instanceMin,...} -> task (replaces the app's instances in env)
  ps {env[,owner,name[,version]]} | {env,instance} -> apps [{appCoordinates,url[,state,host,port,database,
                                         user,password]}], instances [{id,url,image,type,availabilityZone,launchTime}]
  kill {env,owner,name[,version]} | {env,instance} -> task
  scale {env,owner,name,instanceMin,...} / cfg {env,owner,name,...} -> task (stored; scale resizes a running app)
  open {env,owner,name} | {env,instance} -> url
  convert {env,owner,name,version} -> task with result {"aws":{"ami","region"}}
  error {bug,args,config,stacktrace} -> {} (one line on stderr)
  cloudwatchlogs {env, filters:{app,instance,image,level,start,end,limit}, nextToken}
      -> events [{timestamp (ms), instance, image, level, message}], nextToken.
      Each instance logs a few start-up events at `run`; the events of an env are kept in the order
      logged. Every filter is optional: app "owner/name", instance id, image "owner/name:version",
      level = lowest level shown (TRACE < DEBUG < INFO < WARN < ERROR), start/end = inclusive bounds in ms,
      limit = most events answered. nextToken (a string, null/absent = from the start) is where the
      next call goes on; it is always answered, so a caller can poll with it for new events.
"""
import argparse
import hashlib
import io
import json
import lzma
import os
import re
import secrets
import shutil
import signal
import ssl
import subprocess
import sys
import tarfile
import tempfile
import threading
import time
import uuid
import zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit

# Component id -> (format, versions served). Ids, formats and ranges follow the client's ComponentId;
# fentatra-dev-hdd allows only its default version, the others have no default and two versions.
COMPONENTS = {
    'busybox': ('tar.gz', ['1.28.4', '1.27.2']),
    'cacerts': ('tar.gz', ['20180307', '20170717']),
    'fentatra-dev-hdd': ('vdi.xz', ['2016.02.09']),
    'freetype': ('tar.gz', ['2.8.1', '2.6.3']),
    'glibc': ('tar.gz', ['2.27', '2.26']),
    'libgcc': ('tar.gz', ['7.3.0', '6.4.0']),
    'libpng': ('tar.gz', ['1.6.34', '1.2.54']),
    'linux': ('tar.gz', ['4.14.49', '3.18.140']),
    'newrelic-java': ('zip', ['4.2.0', '3.47.1']),
    'newrelic-sysmond': ('tar.gz', ['2.3.0.132', '2.2.0.125']),
    'nodejs': ('tar.xz', ['8.11.3', '6.14.3']),
    'openjdk': ('tar.gz', ['8.0.172', '7.0.181']),
    'openjdk-compact3': ('tar.gz', ['8.0.172', '8.0.162']),
    'springloaded': ('jar', ['1.2.8', '1.2.7']),
    'strace': ('tar.gz', ['4.22', '4.21']),
    'tomcat': ('zip', ['8.5.31', '7.0.88']),
    'tomee-plus': ('zip', ['7.0.5', '1.7.5']),
    'tomee-webprofile': ('zip', ['7.0.5', '1.7.5']),
    'ttf-bitstream-vera': ('tar.gz', ['1.10', '1.9']),
    'vboxsf': ('tar.gz', ['5.2.12', '5.1.38']),
    'zlib': ('tar.gz', ['1.2.11', '1.2.8']),
}
# The entries the client extracts or links ({v} = version, a trailing * marks an executable).
JRE = ['bin/java*', 'lib/amd64/server/libjvm.so', 'lib/management/management.properties', 'lib/security/java.security']
SERVLET = ['bin/bootstrap.jar', 'bin/tomcat-juli.jar', 'conf/catalina.policy', 'conf/catalina.properties',
           'conf/logging.properties', 'lib/catalina.jar', 'LICENSE', 'NOTICE']
ENTRIES = {
    'busybox': ['busybox*'],
    'cacerts': ['ca-certificates.crt', 'cacerts'],
    'fentatra-dev-hdd': ['hdd.vdi'],
    'freetype': ['usr/lib/x86_64-linux-gnu/libfreetype.so.6'],
    'glibc': ['lib/x86_64-linux-gnu/libc.so.6', 'lib64/ld-linux-x86-64.so.2'],
    'libgcc': ['lib/x86_64-linux-gnu/libgcc_s.so.1'],
    'libpng': ['usr/lib/x86_64-linux-gnu/libpng.so'],
    'linux': ['bzImage', 'LICENSE'],
    'newrelic-java': ['newrelic/newrelic.jar'],
    'newrelic-sysmond': ['newrelic-sysmond-{v}/daemon/nrsysmond.x64*'],
    'nodejs': ['node-v{v}-linux-x64/bin/node*', 'node-v{v}-linux-x64/LICENSE'],
    'openjdk': JRE,
    'openjdk-compact3': JRE,
    'springloaded': ['META-INF/MANIFEST.MF'],
    'strace': ['strace*'],
    'tomcat': ['apache-tomcat-{v}/' + e for e in SERVLET],
    'tomee-plus': ['apache-tomee-plus-{v}/' + e for e in SERVLET + ['conf/system.properties', 'lib/openejb-core.jar']],
    'tomee-webprofile': ['apache-tomee-webprofile-{v}/' + e for e in SERVLET + ['conf/system.properties', 'lib/openejb-core.jar']],
    'ttf-bitstream-vera': ['Vera.ttf', 'fontconfig.properties'],
    'vboxsf': ['mount.vboxsf*'],
    'zlib': ['lib/x86_64-linux-gnu/libz.so.1'],
}
LEVELS = ['TRACE', 'DEBUG', 'INFO', 'WARN', 'ERROR']


def build_components(folder):
    """Writes one placeholder archive per component version into folder."""
    os.makedirs(folder)
    for cid, (fmt, versions) in COMPONENTS.items():
        for version in versions:
            path = os.path.join(folder, '%s-%s.%s' % (cid, version, fmt))
            files = [(name.format(v=version).rstrip('*'), name.endswith('*'),
                      ('placeholder %s from %s %s, made by the Fentatra Console stand-in\n' % (name.rstrip('*'), cid, version)).encode()
                      # a kernel of a real size, so the boot disk is large enough for a FAT16 file system
                      + (bytes(4 << 20) if name == 'bzImage' else b''))
                     for name in ENTRIES[cid]]
            if fmt.startswith('tar.'):
                with tarfile.open(path, 'w:' + fmt[4:]) as tar:
                    for name, executable, data in files:
                        info = tarfile.TarInfo(name)
                        info.size, info.mode, info.mtime = len(data), 0o755 if executable else 0o644, time.time()
                        tar.addfile(info, io.BytesIO(data))
            elif fmt.endswith('.xz'):
                with open(path, 'wb') as out:
                    out.write(lzma.compress(files[0][2]))
            else:
                with zipfile.ZipFile(path, 'w') as archive:
                    for name, _, data in files:
                        archive.writestr(name, data)


def make_keys(folder):
    """One RSA 2048 key pair: the TLS certificate's key and the account's image signing key.
    Returns (TLS context, hex of the PKCS#8 DER private key, hex of the X.509 DER public key)."""
    key, cert, private, public = (os.path.join(folder, name) for name in ('key.pem', 'cert.pem', 'private.der', 'public.der'))
    for command in (['genpkey', '-algorithm', 'RSA', '-pkeyopt', 'rsa_keygen_bits:2048', '-out', key],
                    ['req', '-x509', '-key', key, '-out', cert, '-days', '365', '-subj', '/CN=localhost'],
                    ['pkcs8', '-topk8', '-nocrypt', '-in', key, '-outform', 'DER', '-out', private],
                    ['pkey', '-in', key, '-pubout', '-outform', 'DER', '-out', public]):
        subprocess.run(['openssl'] + command, check=True, capture_output=True)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.minimum_version = ssl.TLSVersion.TLSv1_2
    context.load_cert_chain(cert, key)
    with open(private, 'rb') as p, open(public, 'rb') as q:
        return context, p.read().hex(), q.read().hex()


def fingerprint(manifest):
    """ImageMetadata.fingerprint() of the client: Java's String.hashCode() of the compact JSON of the
    manifest without nulls and without the top-level keys id, size, version and generated, with
    keys sorted at every level."""
    def strip(value):
        if isinstance(value, dict):
            return {k: strip(v) for k, v in value.items() if v is not None}
        return [strip(v) for v in value] if isinstance(value, list) else value
    text = json.dumps({k: v for k, v in strip(manifest).items() if k not in ('id', 'size', 'version', 'generated')},
                      sort_keys=True, separators=(',', ':'), ensure_ascii=False)
    units = text.encode('utf-16-be')
    h = 0
    for i in range(0, len(units), 2):
        h = (31 * h + (units[i] << 8 | units[i + 1])) & 0xFFFFFFFF
    return h - (1 << 32) if h >= 1 << 31 else h


class ApiError(Exception):
    pass


class Console:
    """The state of the service, changed only under lock by one request at a time."""

    def __init__(self, options, base, folder, private_key, public_key):
        self.options, self.base, self.folder = options, base, folder
        self.private_key, self.public_key = private_key, public_key
        self.lock = threading.Lock()
        self.sessions = set()
        self.apps = {}      # name -> {apptype, dbtype, logstype, tlstype, images: {version: {id, fingerprint, key}}}
        self.uploads = {}   # upload id -> what vault/push and vault/pushParts were sent, plus the parts put
        self.blobs = {}     # image id -> encrypted image
        self.tasks = {}     # task id -> {messages, result}
        self.envs = {}      # env -> {apps: {name: deployment}, config: {name: settings}, events: [...]}
        self.errors = []
        self.apis = {'session': self.session, 'inventory/download': self.download, 'create': self.create,
                     'destroy': self.destroy, 'vault/ls': self.vault_ls, 'vault/push': self.vault_push,
                     'vault/pushParts': self.vault_push_parts, 'vault/verify': self.vault_verify,
                     'vault/pull': self.vault_pull, 'vault/rm': self.vault_rm, 'logs': self.logs, 'run': self.run,
                     'ps': self.ps, 'kill': self.kill, 'scale': self.scale, 'cfg': self.cfg, 'open': self.open,
                     'convert': self.convert, 'error': self.error, 'cloudwatchlogs': self.cloudwatchlogs}

    def call(self, api, request, session_id):
        with self.lock:
            try:
                if api not in self.apis:
                    raise ApiError('Unknown api: ' + api)
                if api != 'session' and session_id not in self.sessions:
                    raise ApiError('Invalid session => run the command again to sign in')
                return dict(self.apis[api](request), success=True)
            except ApiError as e:
                return {'success': False, 'error': str(e)}
            except (KeyError, TypeError, ValueError) as e:
                return {'success': False, 'error': 'Invalid %s request (%s: %s)' % (api, type(e).__name__, e)}

    # ---- helpers

    def coords(self, r):
        return '%s/%s' % (self.options.owner, r['name'])

    def app(self, r):
        if r['name'] not in self.apps:
            raise ApiError('Unknown app: %s => create it first' % self.coords(r))
        return self.apps[r['name']]

    def image(self, r):
        images = self.app(r)['images']
        if r['version'] not in images:
            raise ApiError('Unknown image: %s:%s => push it first' % (self.coords(r), r['version']))
        return images[r['version']]

    def apps_json(self):
        return {name: {'apptype': a['apptype'], 'dbtype': a['dbtype'], 'logstype': a['logstype'], 'tlstype': a['tlstype'],
                       'images': [{'version': v, 'fingerprint': i['fingerprint']} for v, i in a['images'].items()]}
                for name, a in self.apps.items()}

    def task(self, lines, result=None):
        task_id = uuid.uuid4().hex
        self.tasks[task_id] = {'messages': [{'rank': n, 'severity': 'INFO', 'message': line} for n, line in enumerate(lines, 1)],
                               'result': result}
        return {'task-id': task_id}

    def env(self, r):
        return self.envs.setdefault(str(r['env']), {'name': str(r['env']), 'apps': {}, 'config': {}, 'events': []})

    def instances(self, r):
        """(app name, deployment, instance) of env that the request names by instance id or by app[/version]."""
        def named(name, instance):
            if 'instance' in r:
                return instance['id'] == r['instance']
            return r.get('name') in (None, name) and r.get('version') in (None, instance['image'].rsplit(':', 1)[1])
        found = [(name, d, i) for name, d in self.env(r)['apps'].items() for i in d['instances'] if named(name, i)]
        if 'instance' in r and not found:
            raise ApiError('Unknown instance in the %s environment: %s' % (r['env'], r['instance']))
        return found

    def launch(self, env, name, deployment):
        instance_id = 'i-' + secrets.token_hex(8)
        instance = {'id': instance_id, 'url': 'https://%s.%s-%s.apps.invalid' % (instance_id, name, env['name']),
                    'image': '%s/%s:%s' % (self.options.owner, name, deployment['version']),
                    'type': deployment['settings'].get('instanceType') or 't2.micro', 'availabilityZone': 'eu-central-1a',
                    'launchTime': time.strftime('%Y-%m-%dT%H:%M:%SZ', time.gmtime())}
        ports = deployment['settings'].get('ports') or {}
        instance['lines'] = ['Launched %s (%s) from %s in %s' % (instance_id, instance['type'], instance['image'], instance['availabilityZone']),
                             'Ports: ' + (', '.join('%s=%s' % p for p in sorted(ports.items())) or 'image defaults'),
                             '%s is running' % instance_id]
        for line in instance['lines']:
            env['events'].append({'timestamp': int(time.time() * 1000), 'instance': instance_id, 'level': 'INFO', 'message': line,
                                  'app': '%s/%s' % (self.options.owner, name), 'image': instance['image']})
        deployment['instances'].append(instance)
        return instance['lines'][0]

    def resize(self, env, name, deployment, count):
        lines = []
        while len(deployment['instances']) < count:
            lines.append(self.launch(env, name, deployment))
        while len(deployment['instances']) > count:
            lines.append('Terminated ' + deployment['instances'].pop()['id'])
        return lines

    # ---- APIs

    def session(self, r):
        if not re.fullmatch('[a-f0-9]{32}', str(r.get('user'))) or not re.fullmatch('[0-9A-Za-z]{64}', str(r.get('secret'))):
            raise ApiError('Invalid Fentatra user or secret => check your configuration')
        session_id = uuid.uuid4().hex
        self.sessions.add(session_id)
        o = self.options
        return {'sessionId': session_id, 'owner': o.owner, 'name': o.name, 'privateKey': self.private_key,
                'components': {cid: versions for cid, (_, versions) in COMPONENTS.items()}, 'apps': self.apps_json(),
                'update': {'version': o.update_version, 'urlCommandLine': o.update_url} if o.update_version else None,
                'messages': []}

    def download(self, r):
        file = '%s-%s.%s' % (r['id'], r['version'], r['extension'])
        if not os.path.isfile(os.path.join(self.folder, file)):
            raise ApiError('Unknown component: %s %s (%s)' % (r['id'], r['version'], r['extension']))
        return {'url': '%s/components/%s' % (self.base, file)}

    def create(self, r):
        app = self.apps.setdefault(r['name'], {'images': {}})
        app.update(apptype=r['type'], tlstype=r['tlstype'], dbtype=r['dbtype'], logstype=r['logstype'])
        return self.task(['Created %s (type: %s, tls: %s, db: %s, logs: %s)' % (
            self.coords(r), r['type'], r['tlstype'], r['dbtype'], r['logstype'])])

    def destroy(self, r):
        self.app(r)
        app = self.apps.pop(r['name'])
        lines = ['Removed %s:%s from the vault' % (self.coords(r), v) for v in app['images']]
        for image in app['images'].values():
            self.blobs.pop(image['id'], None)
        for name, env in self.envs.items():
            env['config'].pop(r['name'], None)
            for instance in env['apps'].pop(r['name'], {'instances': []})['instances']:
                lines.append('Terminated %s in the %s environment' % (instance['id'], name))
        return self.task(lines + ['Destroyed ' + self.coords(r)])

    def vault_ls(self, r):
        return {'apps': self.apps_json()}

    def vault_push(self, r):
        if r['version'] in self.app(r)['images']:
            raise ApiError('%s:%s already exists in the vault' % (self.coords(r), r['version']))
        key = secrets.token_hex(16)
        self.uploads[r['id']] = dict(r, key=key, md5s=[], parts={})
        return {'key': key, 'purged': []}

    def upload(self, upload_id):
        if upload_id not in self.uploads:
            raise ApiError('Unknown upload: %s => push again' % upload_id)
        return self.uploads[upload_id]

    def vault_push_parts(self, r):
        upload = self.upload(r['id'])
        upload.update(md5s=[part['md5'].lower() for part in r['parts']], parts={}, encrypted=r['size'])
        return {'partUrls': ['%s/parts/%s/%d' % (self.base, r['id'], n) for n in range(1, len(r['parts']) + 1)]}

    def put_part(self, upload_id, number, data):
        """Stores a part if it has the md5 announced by vault/pushParts; returns that md5 or None."""
        with self.lock:
            upload = self.uploads.get(upload_id)
            md5 = hashlib.md5(data).hexdigest()
            if upload is None or not 0 < number <= len(upload['md5s']) or upload['md5s'][number - 1] != md5:
                return None
            upload['parts'][number] = data
            return md5

    def vault_verify(self, r):
        upload = self.upload(r['id'])
        etags = [etag.strip('"').lower() for etag in r['partETags']]
        for n, md5 in enumerate(upload['md5s'], 1):
            if n not in upload['parts'] or n > len(etags) or etags[n - 1] != md5:
                raise ApiError('Part %d of %s is missing or does not match its ETag => push again' % (n, upload['id']))
        blob = b''.join(upload['parts'][n] for n in range(1, len(upload['md5s']) + 1))
        if len(blob) != upload['encrypted'] or len(etags) != len(upload['md5s']):
            raise ApiError('Upload %s is incomplete => push again' % upload['id'])
        self.blobs[upload['id']] = blob
        self.app(upload)['images'][upload['version']] = {'id': upload['id'], 'key': upload['key'],
                                                         'fingerprint': fingerprint(upload['manifest'])}
        del self.uploads[r['id']]
        return {'apps': self.apps_json()}

    def vault_pull(self, r):
        image = self.image(r)
        return {'id': image['id'], 'url': '%s/blobs/%s' % (self.base, image['id']), 'key': image['key'], 'publicKey': self.public_key}

    def vault_rm(self, r):
        images = self.app(r)['images']
        if r.get('version'):
            self.image(r)
        versions = [r['version']] if r.get('version') else list(images)
        for version in versions:
            self.blobs.pop(images.pop(version)['id'], None)
        return self.task(['Removed %s:%s from the vault' % (self.coords(r), v) for v in versions]
                         or ['No images of %s in the vault' % self.coords(r)])

    def logs(self, r):
        if 'task-id' in r:
            if r['task-id'] not in self.tasks:
                raise ApiError('Unknown task: ' + r['task-id'])
            task = self.tasks[r['task-id']]
            reply = {'completedSuccess': True, 'messages': [m for m in task['messages'] if m['rank'] > r.get('rank', 0)]}
            return dict(reply, result=task['result']) if task['result'] is not None else reply
        lines = [line for _, _, instance in self.instances(r) for line in instance['lines']]
        return {'messages': [{'rank': n, 'severity': 'INFO', 'message': line} for n, line in enumerate(lines, 1)]}

    def run(self, r):
        self.image(r)
        env = self.env(r)
        settings = dict(env['config'].get(r['name'], {}))
        settings.update((k, v) for k, v in r.items() if k not in ('owner', 'name', 'version', 'env') and v is not None)
        old = env['apps'].pop(r['name'], {'instances': []})
        lines = ['Terminated %s (%s)' % (i['id'], i['image']) for i in old['instances']]
        deployment = env['apps'][r['name']] = {'version': r['version'], 'settings': settings, 'instances': [],
                                               'password': old.get('password') or secrets.token_hex(12)}
        lines += self.resize(env, r['name'], deployment, settings.get('instanceMin') or 1)
        return self.task(lines + ['%s:%s runs in the %s environment' % (self.coords(r), r['version'], r['env'])])

    def app_details(self, env, name, deployment):
        details = {'appCoordinates': '%s/%s' % (self.options.owner, name), 'url': 'https://%s-%s.apps.invalid' % (name, env)}
        dbtype = self.apps[name]['dbtype']
        if dbtype != 'none':
            details.update(state='available', host='%s-%s.db.apps.invalid' % (name, env), port=3306 if dbtype == 'mysql' else 5432,
                           database=name, user=name, password=deployment['password'])
        return details

    def ps(self, r):
        found, deployments = self.instances(r), self.env(r)['apps']
        if 'instance' in r:
            names = {name for name, _, _ in found}
        else:
            names = {r['name']} & deployments.keys() if 'name' in r else deployments.keys()
        return {'apps': [self.app_details(r['env'], n, deployments[n]) for n in sorted(names)],
                'instances': [{k: i[k] for k in ('id', 'url', 'image', 'type', 'availabilityZone', 'launchTime')} for _, _, i in found]}

    def kill(self, r):
        lines = []
        for name, deployment, instance in self.instances(r):
            deployment['instances'].remove(instance)
            lines.append('Terminated %s (%s)' % (instance['id'], instance['image']))
            if not deployment['instances']:
                del self.env(r)['apps'][name]
        return self.task(lines or ['Nothing to kill in the %s environment' % r['env']])

    def scale(self, r):
        self.app(r)
        capacity = {k: v for k, v in r.items() if k not in ('owner', 'name', 'env')}
        env = self.env(r)
        env['config'].setdefault(r['name'], {}).update(capacity)
        lines = ['Stored capacity of %s in the %s environment: %s' % (self.coords(r), r['env'], json.dumps(capacity, sort_keys=True))]
        if r['name'] in env['apps']:
            deployment = env['apps'][r['name']]
            deployment['settings'].update(capacity)
            lines += self.resize(env, r['name'], deployment, r.get('instanceMin') or 1)
        return self.task(lines)

    def cfg(self, r):
        self.app(r)
        infrastructure = {k: v for k, v in r.items() if k not in ('owner', 'name', 'env')}
        env = self.env(r)
        env['config'].setdefault(r['name'], {}).update(infrastructure)
        if r['name'] in env['apps']:
            env['apps'][r['name']]['settings'].update(infrastructure)
        return self.task(['Stored infrastructure of %s in the %s environment: %s' % (
            self.coords(r), r['env'], json.dumps(infrastructure, sort_keys=True))])

    def open(self, r):
        if 'instance' in r:
            return {'url': self.instances(r)[0][2]['url']}
        if r['name'] not in self.env(r)['apps']:
            raise ApiError('%s is not running in the %s environment => run it first' % (self.coords(r), r['env']))
        return {'url': self.app_details(r['env'], r['name'], self.env(r)['apps'][r['name']])['url']}

    def convert(self, r):
        ami = 'ami-' + hashlib.md5(self.image(r)['id'].encode()).hexdigest()[:8]
        return self.task(['Converted %s:%s to %s in eu-central-1' % (self.coords(r), r['version'], ami)],
                         {'aws': {'ami': ami, 'region': 'eu-central-1'}})

    def error(self, r):
        self.errors.append(r)
        trace = (r.get('stacktrace') or '').strip().splitlines()
        print('client error report (bug: %s): %s' % (r.get('bug'), trace[0] if trace else ''), file=sys.stderr, flush=True)
        return {}

    def cloudwatchlogs(self, r):
        events, filters = self.env(r)['events'], r.get('filters') or {}
        position, selected, limit = int(r.get('nextToken') or 0), [], filters.get('limit')
        while position < len(events) and not (limit and len(selected) >= limit):
            e = events[position]
            position += 1
            if all(filters.get(k) in (None, e[k]) for k in ('app', 'instance', 'image')) \
                    and LEVELS.index(e['level']) >= LEVELS.index(filters.get('level') or 'TRACE') \
                    and (filters.get('start') or 0) <= e['timestamp'] <= (filters.get('end') or e['timestamp']):
                selected.append({k: e[k] for k in ('timestamp', 'instance', 'image', 'level', 'message')})
        return {'events': selected, 'nextToken': str(position)}


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def log_request(self, code='-', size='-'):
        pass  # no access log: a CONNECT line would print the client's console address, which it keeps hidden

    def do_CONNECT(self):
        self.send_response(200, 'Connection established')
        self.end_headers()
        try:
            self.connection = self.server.tls.wrap_socket(self.connection, server_side=True)
        except (ssl.SSLError, OSError) as e:
            self.log_message('TLS handshake failed: %s', e)
            self.close_connection = True
            return
        self.rfile = self.connection.makefile('rb')
        self.wfile = self.connection.makefile('wb')
        self.close_connection = False  # an HTTP/1.0 CONNECT too: the tunnelled requests decide

    def finish(self):
        super().finish()
        if self.connection is not self.request:
            self.connection.close()

    def body(self):
        if self.headers.get('Transfer-Encoding', '').lower() != 'chunked':
            return self.rfile.read(int(self.headers.get('Content-Length') or 0))
        data = b''
        while True:
            size = int(self.rfile.readline().split(b';')[0], 16)
            if size == 0:
                while self.rfile.readline().strip():
                    pass
                return data
            data += self.rfile.read(size)
            self.rfile.readline()

    def answer(self, code, body, content_type='application/octet-stream', headers=()):
        self.send_response(code)
        self.send_header('Content-Type', content_type)
        self.send_header('Content-Length', str(len(body)))
        for header in headers:
            self.send_header(*header)
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        path, data = urlsplit(self.path).path, self.body()
        if not path.startswith('/client/v1/'):
            return self.answer(404, b'not found\n', 'text/plain')
        try:
            request = json.loads(data or b'{}')
            reply = self.server.console.call(path[len('/client/v1/'):], request, self.headers.get('SessionId'))
        except ValueError as e:
            reply = {'success': False, 'error': 'Invalid JSON request: %s' % e}
        self.answer(200, json.dumps(reply).encode(), 'application/json')

    def do_GET(self):
        console, path = self.server.console, urlsplit(self.path).path
        match = re.fullmatch(r'/components/([^/]+)', path)
        if match and os.path.isfile(os.path.join(console.folder, match.group(1))):
            with open(os.path.join(console.folder, match.group(1)), 'rb') as f:
                return self.answer(200, f.read())
        match = re.fullmatch(r'/blobs/([^/]+)', path)
        with console.lock:
            if path == '/errors':
                return self.answer(200, json.dumps(console.errors, sort_keys=True).encode(), 'application/json')
            blob = console.blobs.get(match.group(1)) if match else None
        if blob is not None:
            return self.answer(200, blob)
        self.answer(404, b'not found\n', 'text/plain')

    def do_PUT(self):
        match, data = re.fullmatch(r'/parts/([^/]+)/([0-9]+)', urlsplit(self.path).path), self.body()
        md5 = self.server.console.put_part(match.group(1), int(match.group(2)), data) if match else None
        if md5 is None:
            return self.answer(400, b'unknown part or md5 mismatch\n', 'text/plain')
        self.answer(200, b'', headers=[('ETag', '"%s"' % md5)])


def main():
    parser = argparse.ArgumentParser(description='Stand-in for the Fentatra Console (local runs and tests only).')
    parser.add_argument('--port', type=int, default=0, help='port on 127.0.0.1, 0 = any free port')
    parser.add_argument('--owner', default='demo', help='owner of the account signed in')
    parser.add_argument('--name', default='Demo', help='name of the account signed in')
    parser.add_argument('--update-version', help='client version offered as an update (with --update-url)')
    parser.add_argument('--update-url', help='where that update is downloaded from')
    options = parser.parse_args()
    if bool(options.update_version) != bool(options.update_url):
        parser.error('--update-version and --update-url go together')
    folder = tempfile.mkdtemp(prefix='fentatra-console-')
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    try:
        server = ThreadingHTTPServer(('127.0.0.1', options.port), Handler)
        port = server.server_address[1]
        server.tls, private_key, public_key = make_keys(folder)
        build_components(os.path.join(folder, 'components'))
        server.console = Console(options, 'http://127.0.0.1:%d' % port, os.path.join(folder, 'components'), private_key, public_key)
        print(port, flush=True)
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        shutil.rmtree(folder, ignore_errors=True)


if __name__ == '__main__':
    main()
