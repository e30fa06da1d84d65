#!/usr/bin/env python3
"""构建步骤：从已提交的 R.java 读出资源编号，写出 aapt 用的 public.xml 与 ids.xml，
使 aapt 生成的编号与 R.java 一致。用法: rgen.py <输出目录>
同时列出代码引用了、但 res/ 没有定义的资源（只提示，不失败）。"""
import os, re, sys, glob
import xml.etree.ElementTree as ET

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
R_JAVA = os.path.join(ROOT, 'src/main/java/com/jalrarix/whbbs/activity/R.java')
RES = os.path.join(ROOT, 'res')
VALUE_TAGS = {'string': 'string', 'color': 'color', 'dimen': 'dimen', 'style': 'style', 'string-array': 'array',
              'integer-array': 'array', 'array': 'array', 'attr': 'attr', 'bool': 'bool', 'integer': 'integer',
              'plurals': 'plurals', 'drawable': 'drawable', 'id': 'id'}


def read_r():
    ids, kind = {}, None
    for line in open(R_JAVA, encoding='utf-8'):
        m = re.match(r'\s*public static final class (\w+)', line)
        if m:
            kind = m.group(1)
            continue
        m = re.match(r'\s*public static final int (\w+)\s*=\s*(-?\d+|0x[0-9a-fA-F]+);', line)
        if m and kind != 'styleable':
            ids.setdefault(kind, {})[m.group(1)] = int(m.group(2), 0)
    return ids


def defined():
    found = {}
    for path in glob.glob(os.path.join(RES, '*', '*')):
        folder = os.path.basename(os.path.dirname(path)).split('-')[0]
        name = os.path.basename(path).split('.')[0]
        if folder == 'values':
            for el in ET.parse(path).getroot():
                t = el.get('type') if el.tag == 'item' else VALUE_TAGS.get(el.tag)
                if t and el.get('name'):
                    found.setdefault(t, set()).add(el.get('name').replace('.', '_'))
                if el.tag == 'declare-styleable':
                    for attr in el.findall('attr'):
                        if attr.get('format') or len(attr):
                            found.setdefault('attr', set()).add(attr.get('name'))
        else:
            found.setdefault(folder, set()).add(name)
        if folder == 'layout':
            for m in re.finditer(r'@\+id/(\w+)', open(path, encoding='utf-8').read()):
                found.setdefault('id', set()).add(m.group(1))
    return found


def main(out):
    ids, have = read_r(), defined()
    os.makedirs(out, exist_ok=True)
    with open(os.path.join(out, 'ids.xml'), 'w', encoding='utf-8') as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
        for name in sorted(ids.get('id', {})):
            f.write('\t<item type="id" name="%s"/>\n' % name)
        f.write('</resources>\n')
    have.setdefault('id', set()).update(ids.get('id', {}))
    with open(os.path.join(out, 'public.xml'), 'w', encoding='utf-8') as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
        for kind in sorted(ids):
            for name, num in sorted(ids[kind].items(), key=lambda x: x[1]):
                if name in have.get(kind, ()):
                    f.write('\t<public type="%s" name="%s" id="0x%08x"/>\n' % (kind, name, num))
        f.write('</resources>\n')
    used = set()
    for src in glob.glob(os.path.join(ROOT, 'src/main/java/**/*.java'), recursive=True) + \
            glob.glob(os.path.join(ROOT, 'stubs/lib/**/*.java'), recursive=True):
        used.update(re.findall(r'(?<!android\.)\bR\.(\w+)\.(\w+)', open(src, encoding='utf-8').read()))
    missing = sorted('R.%s.%s' % u for u in used if u[0] != 'styleable' and u[1] not in have.get(u[0], ()))
    if missing:
        print('rgen: %d resources used in code but not in res/: %s' % (len(missing), ' '.join(missing)))


if __name__ == '__main__':
    main(sys.argv[1])
