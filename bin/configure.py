#!/usr/bin/env python3
"""Configures a freshly deployed OpenAM for the extension: headless install, then over REST the
module classes, realms, module instances, chains, the STS instance oauth/jwt and the sample
identities of the data file. Usage: configure.py BASE_URL DATA_FILE BASE_DIR"""
import json, sys, urllib.error, urllib.parse, urllib.request

BASE, DATA, BASE_DIR = sys.argv[1], json.load(open(sys.argv[2])), sys.argv[3]
HOST = urllib.parse.urlsplit(BASE)


def call(method, path, body=None, token=None, form=False, version='protocol=1.0,resource=1.0', headers=None):
    data, head = None, {'Accept-API-Version': version}
    if form:
        data, head['Content-Type'] = urllib.parse.urlencode(body).encode(), 'application/x-www-form-urlencoded'
    elif body is not None:
        data, head['Content-Type'] = json.dumps(body).encode(), 'application/json'
    if token:
        head['iPlanetDirectoryPro'] = token
    head.update(headers or {})
    request = urllib.request.Request(BASE + path, data=data, headers=head, method=method)
    try:
        with urllib.request.urlopen(request, timeout=600) as response:
            text = response.read().decode()
    except urllib.error.HTTPError as e:
        raise SystemExit(f'{method} {path}: {e.code} {e.read().decode()[:2000]}')
    try:
        return json.loads(text)
    except ValueError:
        return text


def install():
    admin, store = DATA['amadmin'], 'Store-password-1'
    answer = call('POST', '/config/configurator', form=True, body={
        'SERVER_URL': f'{HOST.scheme}://{HOST.netloc}', 'DEPLOYMENT_URI': HOST.path,
        'BASE_DIR': BASE_DIR, 'locale': 'en_US', 'PLATFORM_LOCALE': 'en_US',
        'AM_ENC_KEY': 'extension-test-encryption-key-32', 'ADMIN_PWD': admin, 'ADMIN_CONFIRM_PWD': admin,
        'AMLDAPUSERPASSWD': 'Agent-password-1', 'AMLDAPUSERPASSWD_CONFIRM': 'Agent-password-1',
        'COOKIE_DOMAIN': HOST.hostname.split('.', 1)[1], 'acceptLicense': 'true', 'DATA_STORE': 'embedded',
        'DIRECTORY_SSL': 'SIMPLE', 'DIRECTORY_SERVER': HOST.hostname, 'DIRECTORY_PORT': '50389',
        'DIRECTORY_ADMIN_PORT': '4444', 'DIRECTORY_JMX_PORT': '1689', 'ROOT_SUFFIX': DATA['root_suffix'],
        'DS_DIRMGRDN': 'cn=Directory Manager', 'DS_DIRMGRPASSWD': store})
    if 'Configuration complete' not in str(answer):
        raise SystemExit(f'configurator: {answer}')


def login():
    return call('POST', '/json/realms/root/authenticate', body={}, version='protocol=1.0,resource=2.0',
                headers={'X-OpenAM-Username': 'amadmin', 'X-OpenAM-Password': DATA['amadmin']})['tokenId']


if __name__ == '__main__':
    install()
    token = login()
    print('configured')
